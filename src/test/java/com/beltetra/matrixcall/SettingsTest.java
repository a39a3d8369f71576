/*
 * Drives the settings screen end to end: settings() reaches it by long-pressing the main screen's
 * settings button, choose() clicks one of its rows, and result() runs the screen that row opened,
 * backs out of it and hands its result code back to the settings. Each test then checks the stored
 * preference and what it changes, such as the mute button, the locale of freshly built screens or
 * the layout after a restart. Other tests put the app in a talk the other phone started and check
 * how a call or SMS ends it, depending on do-not-disturb.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.bar;
import static com.beltetra.matrixcall.TestSupport.dialog;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static com.beltetra.matrixcall.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MainScreenHarness {

    /** Opens the settings the way the app does: a long press on the main screen's settings button. */
    SettingsActivity settings() throws Exception {
        // main is already set when talking() has started a talk, so the settings then open over
        // that running screen instead of registering ME a second time.
        if (main == null) {
            register(ME);
            start(ME, 1);
        }
        main.findViewById(R.id.main_btn_settings).performLongClick();
        // Building from the started intent keeps whatever extras the main screen put there;
        // nextStarted fails after ten seconds if the long press starts nothing.
        return Robolectric.buildActivity(SettingsActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Passes the index as both position and id; getChildAt counts only the rows laid out, so the
     * index matches the list position only while the list sits at its top.
     */
    static void choose(SettingsActivity settings, int item) {
        ListView list = settings.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(item), item, item);
    }

    /** Runs the screen the settings opened, lets it finish through its back bar and returns its result to the settings. */
    static <T extends Activity> T result(SettingsActivity settings, Class<T> screen, java.util.function.Consumer<T> use) {
        // The same intent object goes to receiveResult below, which is how Robolectric matches the
        // result to the settings' pending request.
        Intent intent = nextStarted(settings);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        use.accept(activity);
        // Pressing the action bar's back button is what makes these screens set their result and
        // finish, so the result code is read only after it.
        bar((androidx.appcompat.app.AppCompatActivity) activity, R.id.img_actionbar_back).performClick();
        // Robolectric calls the settings' onActivityResult right here, so the asserts that follow
        // already see its effects.
        shadowOf(settings).receiveResult(intent, shadowOf(activity).getResultCode(), null);
        return activity;
    }

    @Test
    public void handFreeShowsTheMuteButtonWhichFlipsTheSpeaker() throws Exception {
        SettingsActivity settings = settings();
        choose(settings, 0);
        // Checking the switch before backing out makes the hand-free screen return 1, and the
        // settings store that same 1.
        HandFreeActivity handFree = result(settings, HandFreeActivity.class, a -> ((Switch) a.findViewById(R.id.switch1)).setChecked(true));
        assertEquals(1, shadowOf(handFree).getResultCode());
        assertEquals(1, MySharedPreference.getHandfreeSetting(app()));
        // After a pause and resume the main screen shows the mute button, and the speaker is
        // turned on asynchronously, so it is polled before the mute click turns it off.
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_mute).getVisibility());
        AudioManager audio = app().getSystemService(AudioManager.class);
        waitFor(audio::isSpeakerphoneOn);
        main.findViewById(R.id.img_mute).performClick();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void aNewLanguageIsStoredAndTheAppRestartsInIt() throws Exception {
        SettingsActivity settings = settings();
        choose(settings, 1);
        // Row 0 of the language list stores language 1 with the locale name zh_CN, and the
        // settings then start WelcomeActivity again.
        result(settings, LanguageActivity.class, a -> {
            ListView list = a.findViewById(R.id.list_language);
            list.performItemClick(list.getChildAt(0), 0, 0);
        });
        assertEquals(1, MySharedPreference.getLanguageSetting(app()));
        assertEquals("zh_CN", MySharedPreference.getLocaleName(app()));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A LoginActivity built afterwards shows its contact text in Chinese, so new screens pick
        // up the stored locale with no further call.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("联系我们", ((TextView) login.findViewById(R.id.txt_callme)).getText().toString());
    }

    @Test
    public void landscapeIsStoredAndUsedAfterTheRestart() throws Exception {
        SettingsActivity settings = settings();
        choose(settings, 2);
        // Row 2 opens a choice dialog; item 1 stores orientation 1 and restarts through
        // WelcomeActivity, and the next main screen is laid out horizontally, with five views in
        // the row holding page1_talk1.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(1, MySharedPreference.getOrientationSetting(app()));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        QQMainActivity restarted = Robolectric.buildActivity(QQMainActivity.class).setup().get();
        View talk = restarted.findViewById(R.id.page1_talk1);
        assertEquals(5, ((LinearLayout) talk.getParent()).getChildCount());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) restarted.findViewById(R.id.main_fragment).getParent()).getOrientation());
    }

    @Test
    public void roleServersAndContactsOpenFromTheSettings() throws Exception {
        SettingsActivity settings = settings();
        // nextStarted removes the intent it returns, so the same settings can be clicked again and
        // each check sees only its own row's intent; row 5 passes whereActivity 1 and row 6
        // fromWhich 2.
        choose(settings, 4);
        assertEquals(UserSettingActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        choose(settings, 5);
        assertEquals(1, nextStarted(settings).getIntExtra("whereActivity", 0));
        choose(settings, 6);
        assertEquals(2, nextStarted(settings).getIntExtra("fromWhich", 0));
    }

    /** Puts the app in a talk that the other phone started, and returns the other phone. */
    OtherPhone talking() throws Exception {
        register(ME);
        register(OTHER);
        channel(OTHER, 2, "Me", ME);
        OtherPhone other = phone(OTHER);
        start(ME, 1);
        other.startTalk(2);
        // Returns only once the app is in the talk, which these tests see as GLOBAL.CURRENT_STATE
        // 1; it drops back to 0 when the talk stops.
        waitFor(() -> GLOBAL.CURRENT_STATE == 1);
        return other;
    }

    void ring() {
        TelephonyManager telephony = main.getSystemService(TelephonyManager.class);
        // Setting idle first means every ring() moves the phone from idle to ringing, whatever
        // state an earlier ring left.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
    }

    @Test
    public void aCallOrSmsStopsTheTalkUnlessDoNotDisturbIsOn() throws Exception {
        OtherPhone other = talking();
        SettingsActivity settings = settings();
        // Row 3 opens the do-not-disturb choice; item 1 turns it on and stores 1.
        choose(settings, 3);
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(1, MySharedPreference.getDisturbSetting(app()));
        ring();
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // The expected outcome is that nothing changes, so waitFor cannot be used: the looper
        // runs, background work gets half a second, and the looper runs again before checking the
        // talk is still on.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GLOBAL.CURRENT_STATE);

        // Do-not-disturb is turned off through the global, not the dialog, so the next ring relies
        // on GLOBAL.DISTURB_SETTING; it ends the talk and the other phone is told.
        GLOBAL.DISTURB_SETTING = 0;
        ring();
        waitFor(() -> GLOBAL.CURRENT_STATE == 0);
        other.expect("stop_channel_talk");
    }

    @Test
    public void anSmsDuringATalkStopsIt() throws Exception {
        OtherPhone other = talking();
        // Without do-not-disturb set, the SMS broadcast alone ends the talk.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        waitFor(() -> GLOBAL.CURRENT_STATE == 0);
        other.expect("stop_channel_talk");
    }

    @Test
    public void contactUsListsItsEntry() {
        // Contact us is reached from the login screen; its list must hold exactly one row, titled
        // with the first entry of ourinfo_titles.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_callme).performClick();
        CallMeActivity callMe = Robolectric.buildActivity(CallMeActivity.class, nextStarted(login)).setup().get();
        ListView list = callMe.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app().getResources().getStringArray(R.array.ourinfo_titles)[0],
                ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void theStoredLocaleNameChoosesTheLanguage() {
        // wrapContext reads the stored name on each call: zh_CN gives Locale.SIMPLIFIED_CHINESE,
        // en a plain English locale, and an empty name a locale with no language.
        MySharedPreference.setLocaleName("zh_CN", app());
        assertEquals(Locale.SIMPLIFIED_CHINESE, LanguageUtils.wrapContext(app()).getResources().getConfiguration().getLocales().get(0));
        MySharedPreference.setLocaleName("en", app());
        assertEquals(new Locale("en"), LanguageUtils.wrapContext(app()).getResources().getConfiguration().getLocales().get(0));
        MySharedPreference.setLocaleName("", app());
        assertEquals("", LanguageUtils.wrapContext(app()).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    @Config(qualifiers = "ko")
    public void theLanguageScreenStartsFromTheSystemLocaleAndReturnsTheChoice() {
        // The ko qualifier sets the system locale; with no language extra the screen starts from
        // it and, backed out without a choice, returns 3.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        bar(language, R.id.img_actionbar_back).performClick();
        assertEquals(3, shadowOf(language).getResultCode());
        // With language 2 passed in and row 3 chosen, backing out returns 4 and finishes the
        // screen.
        Intent english = new Intent(app(), LanguageActivity.class).putExtra("language", 2);
        language = Robolectric.buildActivity(LanguageActivity.class, english).setup().get();
        ListView list = language.findViewById(R.id.list_language);
        list.performItemClick(list.getChildAt(3), 3, 3);
        bar(language, R.id.img_actionbar_back).performClick();
        assertEquals(4, shadowOf(language).getResultCode());
        assertTrue(language.isFinishing());
    }
}
