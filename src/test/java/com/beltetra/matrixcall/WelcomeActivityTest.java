/*
 * Tests the launcher screen: startAndWait grants every permission it asks for, builds it and
 * returns the intent it starts next, which leads to registration without a stored auth code and to
 * login with one. Other tests vary the server's version answer and deny the microphone permission.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.dialog;
import static com.beltetra.matrixcall.TestSupport.dialogMessage;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.beltetra.matrixcall.global.MySharedPreference;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends TestSupport {
    /**
     * Shared with StartApp and TelikouTest, which grant the same list before building the
     * launcher.
     */
    static final String[] REQUIRED = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS};

    private Intent startAndWait() {
        shadowOf(app()).grantPermissions(REQUIRED);
        return nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    @Test
    public void withoutAuthCodeOpensRegistration() {
        assertEquals(RegisterActivity.class.getName(), startAndWait().getComponent().getClassName());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.appId);
    }

    @Test
    public void withAuthCodeOpensLogin() {
        MySharedPreference.setAuthCode("123456", app());
        assertEquals(LoginActivity.class.getName(), startAndWait().getComponent().getClassName());
    }

    @Test
    public void aNewerServerVersionByNumberAsksForTheUpdate() {
        // Installed 1.10 against the server's 1.9 goes on without an update, while 1.11 asks for
        // one, so the parts are compared as numbers: as plain strings 1.9 would sort above 1.10.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.10";
        server.versionCode = "1.9";
        assertEquals(RegisterActivity.class.getName(), startAndWait().getComponent().getClassName());
        server.versionCode = "1.11";
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The update dialog cannot be cancelled.
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(app().getString(R.string.update_content), dialogMessage());
    }

    @Test
    public void aVersionAnswerWithAnErrorOrNoJsonStillGoesOn() throws Exception {
        // A 500 with an empty body, and then a 200 whose body is not JSON, both still lead to
        // registration.
        answerAll(500, "");
        assertEquals(RegisterActivity.class.getName(), startAndWait().getComponent().getClassName());
        answerAll(200, "not json");
        assertEquals(RegisterActivity.class.getName(), startAndWait().getComponent().getClassName());
    }

    @Test
    public void recordAudioDeniedStays() throws Exception {
        // No permissions are granted here, so the launcher asks for them, RECORD_AUDIO first.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        String[] asked = activity.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        activity.getNextStartedActivity(); // the system's permission dialog
        // Java fills the array with 0, which is PERMISSION_GRANTED, so only RECORD_AUDIO is
        // denied.
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        controller.get().onRequestPermissionsResult(10, asked, results);
        // Nothing should start, so waitFor cannot be used; background work gets 300 ms, then the
        // looper runs once before the check.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
    }
}
