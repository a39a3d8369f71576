// Stand-in for OpenVidu's Android client classes (not served): the local participant of a session,
// whose audio track keeps its enabled flag. No camera or microphone is used.
package io.openvidu.openvidu_android.openvidu;

import android.content.Context;
import android.view.View;

public class LocalParticipant {
    public static class AudioTrack {
        private boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    private AudioTrack audioTrack;

    public LocalParticipant(String participantName, Session session, Context context, View localVideoView) {
        session.setLocalParticipant(this);
    }

    public void startCamera(View renderer, int width, int height, int fps) {
        audioTrack = new AudioTrack();
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }
}
