/*
 * Tests the main screen that talks through OpenVidu sessions: a login with audio_sdk 1 lands
 * there, and the tests then watch its private session and currentState fields, read by reflection
 * through session() and connected(), while talks start and stop, joins fail on a wrong secret or a
 * port where nothing listens, and a leave arrives before the token. Every check polls with
 * waitFor, as the joins answer from other threads.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static com.beltetra.matrixcall.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;

import io.openvidu.openvidu_android.openvidu.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TelikouTest extends MainScreenHarness {

    Session session() {
        // ReflectionHelpers reads the field by name, so renaming it in the screen breaks these
        // tests only when they run.
        return ReflectionHelpers.getField(main, "session");
    }

    int connected() {
        return ReflectionHelpers.getField(main, "currentState");
    }

    @Test
    public void audioSdkOneLogsIntoTheTelikouScreen() throws Exception {
        register(ME);
        MySharedPreference.setAuthCode(codes.get(ME), app());
        MySharedPreference.setPhoneNumber(ME, app());
        // A stored audio_sdk of 1 sends the login to TelikouMainActivity.
        MySharedPreference.setIntParameter("audio_sdk", 1, app());
        shadowOf(app()).grantPermissions(WelcomeActivityTest.REQUIRED);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(welcome)).setup().get();
        login.findViewById(R.id.login_btn_login).performClick();
        assertEquals(TelikouMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // GLOBAL.AUDIO_SDK is static state that outlives this test, so it is put back to 0 by
        // hand.
        GLOBAL.AUDIO_SDK = 0;
    }

    @Test
    public void talksJoinAndLeaveOpenViduSessions() throws Exception {
        // Set before start so that the main screen built is TelikouMainActivity.
        screen = TelikouMainActivity.class;
        register(ME);
        register(OTHER);
        channel(ME, 2, "Other", OTHER);
        channel(OTHER, 2, "Me", ME);
        OtherPhone other = phone(OTHER);
        start(ME, 1);
        // The talk below is started only once channel 1's id has arrived.
        waitFor(() -> GLOBAL.CHANNEL_DATA[1].getId() != null);

        // A talk this phone starts joins a session with the local audio track on; pressing and
        // releasing holdRmk then stops it, leaves the session and sets both states back to 0.
        slot(101).performClick();
        waitFor(() -> connected() == 1);
        assertTrue(session().getLocalParticipant().getAudioTrack().enabled());

        holdRmk(MotionEvent.ACTION_DOWN);
        waitFor(() -> GLOBAL.CURRENT_STATE == 0);
        holdRmk(MotionEvent.ACTION_UP);
        other.expect("stop_channel_talk");
        assertTrue(session().isLeft());
        assertEquals(0, connected());

        // When the other phone starts the talk, this phone joins too but its own audio track stays
        // off.
        other.startTalk(2);
        waitFor(() -> connected() == 1 && GLOBAL.CURRENT_STATE == 1);
        assertFalse(session().getLocalParticipant().getAudioTrack().enabled());
    }

    /** Joins as MainActivity does on a start_channel_talk: the room is the current one first. */
    void join(String room) {
        GLOBAL.CURRENT_ROOMNAME = room;
        main.main_joinroom(room);
    }

    @Test
    public void aWrongSecretOrNoServerEndsDisconnected() throws Exception {
        screen = TelikouMainActivity.class;
        register(ME);
        start(ME, 1);
        join("room0");
        waitFor(() -> connected() == 1);
        Session room0 = session();
        String secret = NET.OPENVIDU_SECRET;
        // With a wrong secret the join for room1 fails: the state returns to 0, room0's session
        // stays in place and a toast names the address. The secret is restored before the asserts
        // because startServer hands NET.OPENVIDU_SECRET to each new server.
        NET.OPENVIDU_SECRET = "wrong";
        join("room1");
        waitFor(() -> connected() == 0);
        NET.OPENVIDU_SECRET = secret;
        assertSame(room0, session());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error connecting to https://127.0.0.1:"));
        // Reset so that the toast awaited below is a new one.
        ShadowToast.reset();

        join("room2");
        waitFor(() -> connected() == 1);
        String port = NET.OPENVIDU_PORT;
        // The socket takes a free port and closes it at the end of the block, leaving a port where
        // nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            NET.OPENVIDU_PORT = String.valueOf(closed.getLocalPort());
        }
        join("room3");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        NET.OPENVIDU_PORT = port;
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error connecting to https://127.0.0.1:"));
        assertEquals(0, connected());
    }

    @Test
    public void leavingBeforeTheTokenArrivesStartsNothing() throws Exception {
        screen = TelikouMainActivity.class;
        register(ME);
        start(ME, 1);
        join("room0");
        // Clearing the room name and leaving before the token comes back is the race under test;
        // the log line starting with responseString2: under tag sinboss marks that the answer
        // arrived, and the 300 ms after it give any late join time to show.
        GLOBAL.CURRENT_ROOMNAME = null;
        main.main_leaveroom("room0");
        waitFor(() -> ShadowLog.getLogsForTag("sinboss").stream().anyMatch(log -> log.msg.startsWith("responseString2:")));
        idleFor(300);
        assertNull(session());
        assertEquals(0, connected());
    }
}
