// Stand-in for OpenVidu's Android client classes (not served): instead of the signaling socket it
// tells the activity, on the main thread, that it is connected when the session has a token and
// disconnected when not.
package io.openvidu.openvidu_android.websocket;

import android.os.Handler;
import android.os.Looper;

import com.beltetra.matrixcall.TelikouMainActivity;

import io.openvidu.openvidu_android.openvidu.Session;

public class InitiatorWebSocket {
    private final Session session;
    private final TelikouMainActivity activity;

    public InitiatorWebSocket(Session session, String url, TelikouMainActivity activity) {
        this.session = session;
        this.activity = activity;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (session.getToken() != null) activity.viewToConnectedState();
            else activity.viewToDisconnectedState();
        });
    }
}
