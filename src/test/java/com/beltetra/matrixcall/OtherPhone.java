/*
 * Gives a test a second phone: a plain OkHttp socket to NET.WEBSOCKET_SERVER_URL that sends a
 * login as soon as it is built. It sends raw name:json messages and queues every text it receives,
 * so the test thread can wait for one named message with expect.
 */
package com.beltetra.matrixcall;

import static org.junit.Assert.fail;

import com.beltetra.matrixcall.global.NET;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The other phone of a talk: a plain socket client speaking the server's protocol. */
public class OtherPhone extends WebSocketListener {
    final String phone;
    /**
     * Filled on OkHttp's listener thread and drained by the test thread; the blocking queue hands
     * messages across the two.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final WebSocket socket;

    OtherPhone(String phone, String authcode) {
        this.phone = phone;
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(NET.WEBSOCKET_SERVER_URL).build(), this);
        send("login:{\"phone_number\":\"" + phone + "\",\"auth_code\":\"" + authcode + "\"}");
    }

    void send(String message) {
        socket.send(message);
    }

    /** Starts a talk on one of this phone's channels. */
    void startTalk(int channel) {
        send("start_channel_talk:{\"PHONE_NUMBER\":\"" + phone + "\",\"CHANNEL\":\"" + channel + "\"}");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        received.add(text);
    }

    /** Waits for the next message with this name, skipping others, and returns its payload. */
    String expect(String name) throws InterruptedException {
        // One ten-second deadline covers the whole wait, so skipped messages do not extend it.
        // Skipped messages are dropped for good, and running out of time fails the test.
        long end = System.currentTimeMillis() + 10000;
        String message;
        while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (message.startsWith(name + ":")) return message.substring(name.length() + 1);
        }
        fail("no " + name + " for " + phone);
        return null;
    }

    void close() {
        socket.cancel();
    }
}
