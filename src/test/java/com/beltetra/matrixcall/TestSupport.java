package com.beltetra.matrixcall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import standin.StandInServer;

/**
 * Base of the tests against the stand-in server: starts it on free ports for each test and points
 * the app's stored server list at it. The static helpers drive the screens.
 */
public abstract class TestSupport {
    /**
     * Replaced before each test; subclasses change its answers, as WelcomeActivityTest does with
     * versionCode.
     */
    protected StandInServer server;
    /**
     * Null unless answerAll has started a MockWebServer in this test.
     */
    private MockWebServer broken;

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (broken != null) broken.shutdown();
    }

    @Before
    public void startServer() throws Exception {
        // The server takes NET.OPENVIDU_SECRET as it stands now, so a test that changes the secret
        // later gets refused.
        server = new StandInServer(NET.OPENVIDU_SECRET);
        // Port 0 for both lets the server choose free ports, read back below.
        server.start(0, 0);
        pointAt(server.getPort());
        // pointAt sets only the main address, so the OpenVidu port is set here on its own.
        NET.OPENVIDU_PORT = String.valueOf(server.getOpenviduPort());
    }

    /** Points the stored server list and NET at the port on this machine. */
    private static void pointAt(int port) {
        ServerAddress address = new ServerAddress();
        address.setID("0");
        address.setIPADDRESS("127.0.0.1");
        address.setPORT(String.valueOf(port));
        address.setExtra("stand-in");
        // The one entry is marked selected and replaces any stored list, so the app has no other
        // server to choose.
        address.setSELECTED(true);
        MySharedPreference.setServerList(Collections.singletonList(address), app());
        NET.initNetService("127.0.0.1", String.valueOf(port), 0);
    }

    /**
     * Points the app at a server that gives every call this status and body; status 0 points it at
     * a port where nothing listens.
     */
    protected void answerAll(int status, String body) throws IOException {
        // Each call first shuts down the previous server, so a test may call it several times.
        if (broken != null) broken.shutdown();
        broken = null;
        if (status == 0) {
            // Binding port 0 takes a free port and the block closes it again, so the app points at
            // a port where nothing listens.
            try (ServerSocket closed = new ServerSocket(0)) {
                pointAt(closed.getLocalPort());
            }
            return;
        }
        broken = new MockWebServer();
        broken.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The same answer goes to every request, whatever its path.
                return new MockResponse().setResponseCode(status).setBody(body);
            }
        });
        broken.start(InetAddress.getByName("127.0.0.1"), 0);
        pointAt(broken.getPort());
    }

    /** Whether the progress bar (the latest dialog) is gone. */
    public static boolean progressHidden() {
        // True also when no dialog has ever shown.
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the activity to start another one, and returns that one's intent. */
    public static Intent nextStarted(Activity activity) {
        // A one-element array because the lambda cannot assign a local; getNextStartedActivity
        // removes the intent it returns, so each started screen is returned only once.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The action bar's custom view, where the screens put their back and OK buttons. */
    public static View bar(AppCompatActivity activity, int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Waits for an alert dialog to show. */
    public static AlertDialog dialog() {
        // isShowing is checked too, so an earlier dialog already dismissed does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the alert dialog's OK button; the dialog runs its listener on the main looper. */
    public static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the latest toast says the string. */
    public static void toast(int resId) {
        String text = app().getString(resId);
        try {
            // fail inside waitFor throws an AssertionError, caught here to report the toast
            // actually seen.
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast " + ShadowToast.getTextOfLatestToast() + " instead of " + text);
        }
    }

    /** Runs the main looper for this long, as answers and timers arrive from other threads. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition stays false until the time passes, so the looper keeps running in 20 ms
        // steps meanwhile.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, as answers arrive from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the looper runs, so one already true returns at once
        // without running it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
