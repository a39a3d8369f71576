/*
 * Receives the service's broadcasts, turns each text message into a type and a parameter list
 * through WebSocketMessageManager, and hands them to the listener given at construction. If a
 * start_channel_talk message arrives while the app is in the background, it first wakes the screen
 * and plays a wakeup sound. It then keeps relaunching WelcomeActivity until the app is no longer
 * in the background.
 */
package com.beltetra.matrixcall.websocketclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.WelcomeActivity;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebSocketMessageReceiver extends BroadcastReceiver {

    private static final String TAG = WebSocketMessageManager.class.getSimpleName();

    public interface OnMessageReceiveListener {
        void handleStringMessage(int messageType, List<String> params);
        void handleBinaryMessage(int messageType, byte [] buffer);
    }

    /**
     * Must not be null, since onReceive calls it without a check for every text message.
     */
    private OnMessageReceiveListener onMessageReceiveListener;
    public WebSocketMessageReceiver(OnMessageReceiveListener listener) {
        onMessageReceiveListener = listener;
    }

    /**
     * At most one timer per receiver; a new talk message cancels the previous timer before
     * starting another.
     */
    private Timer wakeupTimer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("message_type");
        // The message_type extra must be present, since equals is called on it directly.
        if(type.equals("StringMessage")) {
            String message = intent.getStringExtra("message");
            // Parsing fills the manager's shared static state, which the calls below read back.
            WebSocketMessageManager.parseWebSocketMessage(message);
            int iMsgType = WebSocketMessageManager.getMessageType();
            if (iMsgType == WebSocketMessageManager.MSG_START_CHANNEL_TALK) {
                if (GLOBAL.isBackground(context.getApplicationContext())) {
                    //Acquire the lock
                    PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    if (pm == null) {
                        // Returning here also skips the listener call for this message.
                        return;
                    }
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "messagelisenter:bright");
                    // The lock switches the screen on and is released straight away; the 3000 ms
                    // value only caps how long it could be held.
                    wl.acquire(3000);
                    wl.release();

                    //play wake up sound
                    Utils.playWakeupAudio(context.getApplicationContext(), R.raw.wakeup, 2);

                    try {
                        // Blocks the thread running onReceive for one second before the activity
                        // launches are scheduled.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //Background -> foreground
                    Log.e("sinboss", "background -- service");

                    //Shot up the activity.
                    if(wakeupTimer != null) {
                        wakeupTimer.cancel();
                    }
                    wakeupTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Once the app reaches the foreground the timer cancels itself, so no
                            // further launches follow.
                            if(!GLOBAL.isBackground(context.getApplicationContext())) {
                                wakeupTimer.cancel();
                                return;
                            }
                            Intent bootstrapIntent = new Intent(context, WelcomeActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // non-activity context.
                            bootstrapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(bootstrapIntent);
                        }
                    };
                    // First launch after 500 ms, then every 3000 ms while the app stays in the
                    // background.
                    wakeupTimer.schedule(timerTask, 500, 3000);
                }
            }

            // The listener receives the manager's shared parameter list, which the next parse
            // clears.
            onMessageReceiveListener.handleStringMessage(WebSocketMessageManager.getMessageType(), WebSocketMessageManager.getMessageParams());
        } else if(type.equals("BinaryMessage")) {
            // Binary messages are ignored.
        }
    }
}
