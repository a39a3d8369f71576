// Stand-in for OpenVidu's Android client classes (not served): a session with its token, its local
// participant and its signaling socket. No media flows.
package io.openvidu.openvidu_android.openvidu;

import android.app.Activity;
import android.view.View;

import io.openvidu.openvidu_android.websocket.InitiatorWebSocket;

public class Session {
    private final String token;
    private LocalParticipant localParticipant;
    private InitiatorWebSocket webSocket;
    private boolean left;

    public Session(String id, String token, View viewsContainer, Activity activity) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    void setLocalParticipant(LocalParticipant localParticipant) {
        this.localParticipant = localParticipant;
    }

    public void setWebSocket(InitiatorWebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public boolean isLeft() {
        return left;
    }

    public void leaveSession() {
        left = true;
        if (localParticipant != null && localParticipant.getAudioTrack() != null) {
            localParticipant.getAudioTrack().setEnabled(false);
        }
    }
}
