/*
 * Drives the app from launch to login by hand: run builds WelcomeActivity, next follows each
 * intent the current screen starts and replaces current with the new screen, and show prints the
 * screen's name with the latest toast and alert dialog. Registration is filled in only when the
 * launcher leads there; after the login press the run waits for whichever comes first, a toast, a
 * dialog or another screen.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static com.beltetra.matrixcall.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app by hand under Robolectric against the stand-in server started on this machine
 * (127.0.0.1:8090, the app's default): the launcher, then registration and login with the number
 * given as -Dphone, printing each screen, toast and dialog. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Activity current;

    @Test
    public void run() {
        // Granting up front every permission the launcher asks for keeps it from stopping at the
        // permission request.
        shadowOf(app()).grantPermissions(WelcomeActivityTest.REQUIRED);
        current = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        show();
        next();
        if (current instanceof RegisterActivity) {
            ((TextView) current.findViewById(R.id.register_txt_phone)).setText(System.getProperty("phone", "13800000001"));
            current.findViewById(R.id.register_btn_register).performClick();
            next();
        }
        current.findViewById(R.id.login_btn_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog
                || shadowOf(current).peekNextStartedActivity() != null);
        show();
        // peekNextStartedActivity leaves the intent in place, so next can still take it.
        if (shadowOf(current).peekNextStartedActivity() != null) next();
    }

    private void next() {
        Intent intent = nextStarted(current);
        try {
            // The screen is loaded by the class name in the intent's component; a name that is not
            // an Activity fails in asSubclass.
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        show();
    }

    private void show() {
        System.out.println("screen: " + current.getClass().getSimpleName());
        // Toasts are never reset here, so one shown on an earlier screen is printed again with
        // each later screen.
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        }
    }
}
