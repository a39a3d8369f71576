/*
 * Drives the main screen end to end under Robolectric against the server reached through NET. The
 * inherited harness registers phones, creates channels and starts the screen. Each test then taps
 * slots, the rmk key, dialogs or pickers, and checks the outcome in GLOBAL and on the server
 * through title. OtherPhone instances act as the remote party, so talk tests assert on the
 * messages those sockets receive. Channel data arrives asynchronously, which is why tests wait for
 * CHANNEL_DATA to fill before tapping a slot.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.bar;
import static com.beltetra.matrixcall.TestSupport.confirm;
import static com.beltetra.matrixcall.TestSupport.dialog;
import static com.beltetra.matrixcall.TestSupport.dialogMessage;
import static com.beltetra.matrixcall.TestSupport.toast;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static com.beltetra.matrixcall.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltetra.matrixcall.fragment.MainPage2;
import com.beltetra.matrixcall.fragment.MainPage3;
import com.beltetra.matrixcall.global.BadgeUtil;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.websocketclient.JWebSocketClient;
import com.beltetra.matrixcall.websocketclient.JWebSocketClientService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenHarness {
    /**
     * Channel n lands in CHANNEL_DATA[n-1], so channel 2 shows on slot 101, and waiting for index
     * 12 waits for channel 13, the last one created. Arrow down moves the main pager from page 0
     * to page 1, where the group pager is asserted to hold five pages and to sit on item 1.
     */
    @Test
    public void channelsFillTheirSlotsAndArrowsMovePages() throws Exception {
        register(ME);
        register(OTHER);
        register(THIRD);
        channel(ME, 2, "Other", OTHER);
        channel(ME, 13, "Group", OTHER, THIRD);
        start(ME, 1);
        waitFor(() -> GLOBAL.CHANNEL_DATA[12].getId() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lbl_main_symbol).getVisibility());
        assertEquals("Other", ((Button) slot(101)).getText().toString());
        ViewPager pager = main.findViewById(R.id.main_fragment);
        main.findViewById(R.id.arrow_down).performClick();
        assertEquals(1, pager.getCurrentItem());
        ViewPager group = main.findViewById(R.id.page2_pageviewer3);
        assertEquals(5, group.getAdapter().getCount());
        assertEquals(1, group.getCurrentItem());
    }

    /** Taps an empty slot and returns the contact picker it opens, with the contacts loaded. */
    ContactActivity picker(int slotId, int contacts) {
        slot(slotId).performClick();
        // The picker is only recorded as a started intent, so it is built by hand from that intent
        // after checking that fromWhich is 1.
        Intent intent = nextStarted(main);
        assertEquals(1, intent.getIntExtra("fromWhich", 0));
        ContactActivity picker = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.list);
        // Rows bind asynchronously; waiting for exactly the expected count keeps pick from missing
        // rows that are not yet laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == contacts);
        return picker;
    }

    /**
     * Ticks the checkbox of every laid-out row whose phone text is among phones. Only children the
     * RecyclerView has laid out are reached, which covers the four-contact lists used here.
     */
    static void pick(ContactActivity picker, String... phones) {
        RecyclerView list = picker.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String phone = ((TextView) row.findViewById(R.id.txt_phone)).getText().toString();
            if (Arrays.asList(phones).contains(phone)) row.findViewById(R.id.chk_sel).performClick();
        }
    }

    /**
     * Asks the server synchronously for all of owner's channels and returns the title of the one
     * with this channel_id, or null when none exists; this is how tests see a channel created or
     * removed.
     */
    String title(String owner, int channel) throws Exception {
        JSONArray data = new JSONObject(NET.get_all_channel_members(owner).execute().body().string()).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getInt("channel_id") == channel) return data.getJSONObject(i).getString("title");
        }
        return null;
    }

    /**
     * One picked contact from slot 101 creates channel 2, titled with that phone plus a newline.
     * Two contacts from slot 102 ask for a name first. Select-all from slot 103 creates channel 4
     * with a fixed title.
     */
    @Test
    public void membersAreAddedFromTheContactPicker() throws Exception {
        for (String phone : new String[]{ME, OTHER, THIRD, "13800000004"}) register(phone);
        start(ME, 1);
        ContactActivity picker = picker(101, 4);
        pick(picker, OTHER);
        bar(picker, R.id.btn_actionbar_ok).performClick();
        waitFor(picker::isFinishing);
        assertEquals(OTHER + "\n", title(ME, 2));

        picker = picker(102, 4);
        pick(picker, OTHER, THIRD);
        bar(picker, R.id.btn_actionbar_ok).performClick();
        AlertDialog nameDialog = dialog();
        // OK with the name still empty must leave the dialog showing.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nameDialog.isShowing());
        ((EditText) nameDialog.findViewById(R.id.et_input)).setText("Team");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(picker::isFinishing);
        assertEquals("Team", title(ME, 3));

        picker = picker(103, 4);
        // Select-all includes the own number here and is still accepted, unlike the lone own
        // number in the refusal test.
        picker.findViewById(R.id.chk_selall).performClick();
        bar(picker, R.id.btn_actionbar_ok).performClick();
        waitFor(picker::isFinishing);
        assertEquals("广播", title(ME, 4));
    }

    /**
     * Three refusals in one picker: OK with nothing ticked, OK with only the own number (the
     * search narrows the list to that single row), and a name equal to channel 5's existing title.
     */
    @Test
    public void thePickerRefusesOwnNumberNothingAndNameConflicts() throws Exception {
        for (String phone : new String[]{ME, OTHER, THIRD, "13800000004"}) register(phone);
        channel(ME, 5, "Team", OTHER);
        start(ME, 1);
        ContactActivity picker = picker(101, 4);
        bar(picker, R.id.btn_actionbar_ok).performClick();
        toast(R.string.请选择联系人);

        ((SearchView) picker.findViewById(R.id.txt_keyword)).setQuery(ME, false);
        RecyclerView list = picker.findViewById(R.id.list);
        // Waiting for the filtered count makes sure select-all sees only the matching row.
        waitFor(() -> list.getChildCount() == 1);
        picker.findViewById(R.id.chk_selall).performClick();
        bar(picker, R.id.btn_actionbar_ok).performClick();
        toast(R.string.不能添加自己);

        ((SearchView) picker.findViewById(R.id.txt_keyword)).setQuery("", false);
        // Clearing the query must bring back all four contacts before picking.
        waitFor(() -> list.getChildCount() == 4);
        pick(picker, OTHER, THIRD);
        bar(picker, R.id.btn_actionbar_ok).performClick();
        ((EditText) dialog().findViewById(R.id.et_input)).setText("Team");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.按键名称冲突);
        // The name conflict keeps the picker open and creates nothing, so channel 2 stays absent
        // on the server.
        assertFalse(picker.isFinishing());
        assertNull(title(ME, 2));
    }

    /**
     * Holding rmk while tapping a slot removes instead of talking. A one-member slot is cleared at
     * once and shows "+". A slot with several members opens MemberActivity, where one member or
     * all of them are removed after a confirmation.
     */
    @Test
    public void rmkAndATapRemovesMembers() throws Exception {
        for (String phone : new String[]{ME, OTHER, THIRD}) register(phone);
        channel(ME, 2, "Other", OTHER);
        channel(ME, 3, "Group", OTHER, THIRD, ME);
        start(ME, 1);
        waitFor(() -> GLOBAL.CHANNEL_DATA[2].getId() != null);

        holdRmk(MotionEvent.ACTION_DOWN);
        slot(101).performClick();
        holdRmk(MotionEvent.ACTION_UP);
        waitFor(() -> GLOBAL.CHANNEL_DATA[1].getId() == null);
        assertEquals("+", ((Button) slot(101)).getText().toString());

        holdRmk(MotionEvent.ACTION_DOWN);
        slot(102).performClick();
        holdRmk(MotionEvent.ACTION_UP);
        // The member screen is taken from the intent main started and built as its own activity.
        Intent intent = nextStarted(main);
        MemberActivity members = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
        RecyclerView list = members.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.txt_username).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 2);
        // Remove-all, once confirmed, finishes the member screen and deletes channel 3 on the
        // server.
        members.findViewById(R.id.btn_removeall).performClick();
        confirm();
        waitFor(members::isFinishing);
        assertNull(title(ME, 3));
    }

    /**
     * Tapping a one-member slot starts a talk. The other phone receives start_channel_talk with
     * the room name, then play_notice_audio. The local engine joins that same room with mic and
     * speaker open, at state 2 on channel 2.
     */
    @Test
    public void aTapOnAOneMemberSlotTalksToTheOtherPhone() throws Exception {
        register(ME);
        register(OTHER);
        channel(ME, 2, "Other", OTHER);
        OtherPhone other = phone(OTHER);
        start(ME, 1);
        waitFor(() -> GLOBAL.CHANNEL_DATA[1].getId() != null);

        slot(101).performClick();
        String room = new JSONObject(other.expect("start_channel_talk")).getString("ROOMNAME");
        other.expect("play_notice_audio");
        waitFor(() -> engine().micOpen);
        assertEquals(2, GLOBAL.CURRENT_STATE);
        assertEquals(2, GLOBAL.CURRENT_CHANNEL);
        assertEquals(room, engine().room);
        assertTrue(engine().speakerOpen);
        // After two seconds of idle time, QQMainActivity is expected to be gone.
        idleFor(2000);
        waitFor(() -> !running(QQMainActivity.class));
    }

    /**
     * An incoming talk rings as state 1 on channel 1, with the caller's phone on the general
     * button and the mic closed. Tapping general answers it (state 2, mic open). Pressing rmk
     * stops it and sends stop_channel_talk to the caller.
     */
    @Test
    public void anIncomingTalkIsAnsweredOnTheGeneralButtonAndRmkEndsIt() throws Exception {
        register(ME);
        register(OTHER);
        channel(OTHER, 7, "Me", ME);
        OtherPhone other = phone(OTHER);
        start(ME, 1);

        other.startTalk(7);
        waitFor(() -> GLOBAL.CURRENT_STATE == 1 && engine().room != null);
        assertEquals(1, GLOBAL.CURRENT_CHANNEL);
        Button general = main.findViewById(R.id.page1_talk1);
        assertEquals(OTHER + "\n", general.getText().toString());
        assertFalse(engine().micOpen);

        general.performClick();
        assertEquals(2, GLOBAL.CURRENT_STATE);
        assertTrue(engine().micOpen);

        holdRmk(MotionEvent.ACTION_DOWN);
        waitFor(() -> GLOBAL.CURRENT_STATE == 0);
        other.expect("stop_channel_talk");
        holdRmk(MotionEvent.ACTION_UP);
        // Room and label are checked only after rmk is released.
        assertNull(engine().room);
        assertEquals(app().getString(R.string.main_lbl_general), general.getText().toString());
    }

    /**
     * OTHER is already talking with THIRD on its own channel 2. Tapping ME's slot for OTHER
     * therefore creates a media player for the busy sound and leaves the state at 0 instead of
     * starting a talk.
     */
    @Test
    public void aMemberTalkingElsewhereGivesTheBusySound() throws Exception {
        for (String phone : new String[]{ME, OTHER, THIRD}) register(phone);
        channel(ME, 2, "Other", OTHER);
        channel(OTHER, 2, "Third", THIRD);
        OtherPhone other = phone(OTHER);
        phone(THIRD);
        start(ME, 1);
        waitFor(() -> GLOBAL.CHANNEL_DATA[1].getId() != null);
        other.startTalk(2);
        other.expect("start_channel_talk");

        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer built from here on is collected, so the wait ends as soon as any sound
        // is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        slot(101).performClick();
        waitFor(() -> !players.isEmpty());
        assertEquals(0, GLOBAL.CURRENT_STATE);
    }

    /**
     * Here start's second argument is 0 rather than 1. Tapping txt_main and then btn_change_user
     * in settings sends want_change_role with this phone's number to the main user's socket and
     * closes settings.
     */
    @Test
    public void aChildAsksTheMainUserForTheMainRole() throws Exception {
        register(OTHER);
        register(ME);
        OtherPhone mainUser = phone(OTHER);
        start(ME, 0);
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // Runs the tasks posted during setup before the taps.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.txt_main).performClick();
        settings.findViewById(R.id.btn_change_user).performClick();
        assertEquals(ME, new JSONObject(mainUser.expect("want_change_role")).getString("phone_number"));
        assertTrue(settings.isFinishing());
    }

    /**
     * On want_change_role, the main user sees a dialog starting with the asker's phone. Confirming
     * sends change_user_role with is_main 1 to the asker and turns this phone into a child:
     * IS_MAINUSER drops to 0, MAIN_USERID becomes the asker, and the main symbol hides.
     */
    @Test
    public void theMainUserAgreesAndTheMarksSwap() throws Exception {
        register(ME);
        register(OTHER);
        OtherPhone child = phone(OTHER);
        start(ME, 1);
        child.send("want_change_role:{\"phone_number\":\"" + OTHER + "\"}");
        assertTrue(dialogMessage().startsWith(OTHER));
        confirm();
        assertEquals("1", new JSONObject(child.expect("change_user_role")).getString("is_main"));
        waitFor(() -> GLOBAL.IS_MAINUSER == 0);
        assertEquals(OTHER, GLOBAL.MAIN_USERID);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lbl_main_symbol).getVisibility());
    }

    /**
     * The service is built directly, without start. After a blocking close, ten seconds of
     * main-looper time must be enough for the client to be open again.
     */
    @Test
    public void theHeartbeatReconnectsAClosedSocket() throws Exception {
        host = Robolectric.buildService(JWebSocketClientService.class).create().startCommand(0, 1);
        service = host.get();
        waitFor(() -> service.client.isOpen());
        service.client.closeBlocking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> service.client.isOpen());
    }

    @Test
    public void aSecondStartKeepsTheOpenSocketAndANewScreenBindsToIt() throws Exception {
        register(ME);
        start(ME, 1);
        JWebSocketClient first = service.client;
        MainActivity again = Robolectric.buildActivity(screen).setup().get();
        host.startCommand(0, 2);
        waitFor(() -> ReflectionHelpers.getField(again, "jWebSClientService") != null);
        assertSame(first, service.client);
        assertTrue(first.isOpen());
    }

    /**
     * Without start no service is bound; the test passes when a held rmk and
     * stopJWebSClientService both return without throwing.
     */
    @Test
    public void beforeTheServiceIsBoundRmkAndStoppingDoNothing() throws Exception {
        register(ME);
        GLOBAL.PHONE_NUMBER = ME;
        main = Robolectric.buildActivity(screen).setup().get();
        holdRmk(MotionEvent.ACTION_DOWN);
        idleFor(800);
        holdRmk(MotionEvent.ACTION_UP);
        main.stopJWebSClientService();
    }

    /**
     * Returns the view with this id from the first attached fragment of the given class, failing
     * the test when no such fragment is attached.
     */
    View slotOn(Class<? extends Fragment> page, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (page.isInstance(f)) return f.getView().findViewById(id);
        throw new AssertionError("no " + page.getSimpleName());
    }

    /**
     * Channels 12 and 22 fill CHANNEL_DATA[11] and [21], giving the later pages something to
     * remove before the replies turn to failures.
     */
    @Test
    public void failedRemovalsAndMemberListsAreReportedAndClearTheProgress() throws Exception {
        register(ME);
        register(OTHER);
        channel(ME, 12, "Other", OTHER);
        channel(ME, 22, "Again", OTHER);
        start(ME, 1);
        waitFor(() -> GLOBAL.CHANNEL_DATA[21].getId() != null);
        main.gotoPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        // answerAll shapes the server's replies for the rest of the test. Each removal must still
        // clear its progress once the failed reply comes back.
        answerAll(0, "");
        for (Class<? extends Fragment> page : Arrays.asList(MainPage2.class, MainPage3.class)) {
            holdRmk(MotionEvent.ACTION_DOWN);
            slotOn(page, 201).performClick();
            holdRmk(MotionEvent.ACTION_UP);
            // The progress is visible right after the tap, so the request is still pending when
            // the check runs.
            assertFalse(TestSupport.progressHidden());
            waitFor(TestSupport::progressHidden);
        }

        // A member list for channel 12 under the failing replies shows the connection-error toast
        // and clears its progress. Opened again after answerAll(500, ""), it must clear its
        // progress too.
        Intent intent = new Intent(app(), MemberActivity.class).putExtra("channel", 12);
        Robolectric.buildActivity(MemberActivity.class, intent).setup();
        toast(R.string.msg_server_connect_error);
        waitFor(TestSupport::progressHidden);
        answerAll(500, "");
        Robolectric.buildActivity(MemberActivity.class, intent).setup();
        waitFor(TestSupport::progressHidden);
    }

    @Test
    public void theFirstBackArmsTheSecond() throws Exception {
        register(ME);
        start(ME, 1);
        // The first back press is consumed: it sets BACK_CLICKED and shows the one-more-back toast
        // instead of leaving.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(main.BACK_CLICKED);
        toast(R.string.msg_one_more_back);
    }

    /**
     * Makes ActivityManager report only this app's process, at the given importance, so code
     * reading the running processes sees the app at that level.
     */
    static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        info.importance = importance;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void anIncomingTalkInTheBackgroundBringsTheAppUp() throws Exception {
        register(ME);
        register(OTHER);
        channel(OTHER, 2, "Me", ME);
        OtherPhone other = phone(OTHER);
        start(ME, 1);
        // With the process cached, an incoming talk must start WelcomeActivity. The intent is read
        // from the application, and the importance is reset to foreground at the end.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        other.startTalk(2);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * Returns the badge_count of the most recent badge-update broadcast, scanning from the newest,
     * or -1 when none was sent or it carries no count.
     */
    static int lastBadge() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BadgeUtil.ACTION_BADGE_COUNT_UPDATE.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    @Test
    public void theBadgeIsSetOnResumeAndResetOnDestroy() throws Exception {
        register(ME);
        start(ME, 1);
        // Resuming the screen broadcasts a badge of 8; pause, stop and destroy then broadcast 0.
        assertEquals(8, lastBadge());
        controller.pause().stop().destroy();
        assertEquals(0, lastBadge());
    }
}
