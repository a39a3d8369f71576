/*
 * Socket client base that connects using the standard RFC 6455 protocol draft. It only logs open,
 * text message, close and error events at error level. The service in this package subclasses it
 * and overrides these callbacks to relay the events.
 */
package com.beltetra.matrixcall.websocketclient;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
    private final static String TAG = JWebSocketClient.class.getSimpleName();

    public JWebSocketClient(URI serverUri) {
        // Passing Draft_6455 fixes the handshake and framing to the final standard protocol.
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e(TAG, "JWebSocketClient : onOpen()");
    }

    @Override
    public void onMessage(String message) {
        Log.e(TAG, "JWebSocketClient : onMessage()" + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e(TAG, "JWebSocketClient : onClose()");
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "JWebSocketClient : onError()");
    }



}
