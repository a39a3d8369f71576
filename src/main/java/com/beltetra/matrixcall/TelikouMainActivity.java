/*
 * Joins a video room on an OpenVidu server and leaves it again. main_joinroom builds the server
 * URL and a Basic-auth HTTP client, then getToken posts to /api/sessions and, once that answers,
 * to /api/tokens. A token goes to getTokenSuccess, which builds the Session and LocalParticipant,
 * starts the camera and the signaling web socket, and switches audio to the speaker. Every failure
 * on the way ends in connectionError, which posts a toast and the disconnected state to the main
 * looper. The static JOIN_FLAG, shared by all instances, decides whether leaveSession tears
 * anything down.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.NET;

import io.openvidu.openvidu_android.openvidu.LocalParticipant;
import io.openvidu.openvidu_android.openvidu.Session;
import io.openvidu.openvidu_android.utils.CustomHttpClient;
import io.openvidu.openvidu_android.websocket.InitiatorWebSocket;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TelikouMainActivity extends MainActivity {

    /**
     * Null until getTokenSuccess runs, so the mic methods and leaveSession check it before use.
     */
    private Session session;
    private boolean selScreen = true;
    private int ringerMode = 0;
    /**
     * Set to 0 by viewToDisconnectedState and to 1 by viewToConnectedState.
     */
    private int currentState = 0;

    private void startWebSocket() {
        // The socket is built from the session and then stored in it, so this must run after the
        // session exists.
        InitiatorWebSocket ws = new InitiatorWebSocket(session, OPENVIDU_URL, this);
        ws.execute();
        session.setWebSocket(ws);
    }

    @Override
    protected void setSpeekModle() {


        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION needs API 11; older systems fall back to MODE_IN_CALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);//API 11
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        // With the communication mode set above, this sends call audio to the loudspeaker.
        audioManager.setSpeakerphoneOn(true);

        Log.e("sinboss", "mode - true");
    }


    /**
     * Rebuilt on every main_joinroom, so each join uses the current NET values and a fresh client.
     */
    private String OPENVIDU_URL;
    private String OPENVIDU_SECRET;
    private CustomHttpClient httpClient;

    /**
     * Creates the session on the OpenVidu server, then requests a token for it
     * and starts the local stream once the token is available
     */
    private void getToken(final String sessionId) {
        try {
            // JSONObject.quote escapes the room code, so a code such as a"b becomes "a\"b" and
            // cannot break the JSON.
            String json = "{\"customSessionId\": " + JSONObject.quote(sessionId) + "}";
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            // connectionError posts its UI work to the main looper, so these callbacks may call it
            // whatever thread runs them.
            httpClient.httpCall("/api/sessions", "POST", "application/json", body, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("sinboss", "Error POST /api/sessions", e);
                    connectionError();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The session answer is only logged: whatever status it carries, the token
                    // request below is sent next.
                    String responseString = response.body().string();
                    Log.e("sinboss", "responseString: " + responseString);

                    String json = "{\"session\": " + JSONObject.quote(sessionId) + "}";
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                    // Nested in the session callback so the token is only asked for after the
                    // session POST has answered.
                    httpClient.httpCall("/api/tokens", "POST", "application/json", body, new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            Log.e("sinboss", "Error POST /api/tokens", e);
                            connectionError();
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) {
                            String responseString = null;
                            try {
                                responseString = response.body().string();
                            } catch (IOException e) {
                                Log.e("sinboss", "Error getting body", e);
                                connectionError();
                                return;
                            }
                            Log.e("sinboss", "responseString2: " + responseString);
                            String token = null;
                            try {
                                // A body with no "token" field, such as an error answer, ends the
                                // join as a connection error.
                                token = new JSONObject(responseString).getString("token");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                connectionError();
                                return;
                            }
                            // The room code is passed on so getTokenSuccess can check that it is
                            // still the current room.
                            getTokenSuccess(token, sessionId);
                        }
                    });
                }
            });
        } catch (IOException e) {
            Log.e("sinboss", "Error getting token", e);
            e.printStackTrace();
            connectionError();
        }
    }

    /**
     * Once we have the users credentials (session, token and user ID) the last
     * step for starting the videocall is to init a LocalParticipant object and
     * to init the connection to the signaling server through the web socket
     *
     * @param token     User's token
     * @param sessionId User's session
     */
    private void getTokenSuccess(String token, String sessionId) {
        // A token for a room that was left, or that another room has replaced, starts nothing.
        if (!sessionId.equals(GLOBAL.CURRENT_ROOMNAME)) return;
        // Session Wrapper
        session = new Session(sessionId, token, null, null);
        // The local participant is identified by the phone number held in GLOBAL.
        String id = GLOBAL.PHONE_NUMBER;
        LocalParticipant localParticipant = new LocalParticipant(id, session, getApplicationContext(), null);

        localParticipant.startCamera(null, 0, 0, 0);
        // Runs after the session is assigned above, which startWebSocket depends on.
        startWebSocket();

        setSpeekModle();
    }

    // error when connection has been refused by some error
    private void connectionError() {
        // The toast and the state change are UI work, hence the post to the main looper below.
        Runnable myRunnable = () -> {
            Toast.makeText(TelikouMainActivity.this, "Error connecting to " + OPENVIDU_URL, Toast.LENGTH_LONG).show();
            viewToDisconnectedState();
        };
        new Handler(this.getMainLooper()).post(myRunnable);
    }

    /**
     * Update connecting state UI
     */

    public void viewToConnectingState() {
    }


    public void viewToDisconnectedState() {
        currentState = 0;
    }

    public void viewToConnectedState() {
        currentState = 1;

        // The role decides the mic: an anchor joins unmuted, every other role muted.
        if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR)
            openMic();
        else
            closeMic();
    }

    public void leaveSession() {
        if (JOIN_FLAG) {
            // If the user leaves before a token has arrived, this returns early and JOIN_FLAG
            // stays true.
            if (session == null) {
                return;
            }

            session.leaveSession();
            // The HTTP client is released here and rebuilt by the next main_joinroom.
            httpClient.dispose();

            viewToDisconnectedState();
        }

        JOIN_FLAG = false;
    }

    @Override
    public boolean main_joinroom(String room_code) {


        viewToConnectingState();

        OPENVIDU_URL = "https://" + NET.BASE_URL + ":" + NET.OPENVIDU_PORT;
        OPENVIDU_SECRET = NET.OPENVIDU_SECRET;
        // The header is Basic plus the Base64 of "OPENVIDUAPP:" and the secret; trim drops the
        // line break that Base64.DEFAULT appends.
        httpClient = new CustomHttpClient(OPENVIDU_URL, "Basic " + Base64.encodeToString(("OPENVIDUAPP:" + OPENVIDU_SECRET).getBytes(), Base64.DEFAULT).trim());

        // getToken only starts the requests, so JOIN_FLAG and the true result below are set before
        // any answer; true does not mean joined.
        getToken(room_code);

        JOIN_FLAG = true;

        return true;
    }

    @Override
    public boolean main_leaveroom(String room_code) {
        leaveSession();
        return true;
    }

    // Media Control
    @Override
    public void openMic() {
        if (session != null) {
            session.getLocalParticipant().getAudioTrack().setEnabled(true);
        }
    }

    @Override
    public void closeMic() {
        if (session != null) {
            session.getLocalParticipant().getAudioTrack().setEnabled(false);
        }
    }

    /**
     * Static, so one flag is shared by every instance of this activity.
     */
    private static boolean JOIN_FLAG = false;
    private static Intent mMediaProjectionPermissionResultData;
    private static int mMediaProjectionPermissionResultCode;
}
