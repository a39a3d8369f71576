/*
 * Static helpers shared across the app. They log under one tag, read the version name, and check
 * whether the app may start activities from the background. They also play a raw sound a set
 * number of times, blink a view, and start the periodic poll that lets the GVoice engine deliver
 * its callbacks.
 */
package com.beltetra.matrixcall.global;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.beltetra.matrixcall.gvoice.GvoiceManager;

import java.util.Timer;
import java.util.TimerTask;

public class Utils {
    private static final String TAG = "sinboss";
    /**
     * Xiaomi's app-op for starting activities from the background.
     */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;
    private static Timer pollTimer = null;

    public static void logI(String msg) {
        Log.i(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Lets NameNotFoundException reach the caller instead of catching it here.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * True unless the system has Xiaomi's background-start op and it is not allowed.
     */
    public static boolean isAllowedFromBackground(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // checkOpNoThrow with an int op is not in the public SDK, so it is reached by
            // reflection. A missing method, a null or non-Integer result, or any other failure
            // lands in the catch and counts as allowed.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The three play methods behave the same; each goes through playAudio with its arguments
     * unchanged.
     */
    public static void playBusyAudio(Context context, int rawId, int times) {
        playAudio(context, rawId, times);
    }

    public static void playNotifyAudio(Context context, int rawId, int times) {
        playAudio(context, rawId, times);
    }

    public static void playWakeupAudio(Context context, int rawId, int times) {
        playAudio(context, rawId, times);
    }

    /**
     * Plays the raw sound times times, one after the other, then releases the player.
     */
    private static void playAudio(Context context, int rawId, int times) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) return;
        // A one-element array lets the lambda count down. With times 3: the first play ends and
        // left becomes 2, so it replays; then 1, so it replays again; then 0, so it releases,
        // giving three plays. A times of 0 or 1 plays once.
        final int[] left = {times};
        player.setOnCompletionListener(mp -> {
            if (--left[0] > 0) mp.start();
            else mp.release();
        });
        player.start();
    }

    public static void startFlick(View view) {
        // Fades from full opacity to 0.2 over 500 ms and back again, repeating until stopFlick
        // clears the animation.
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public static void stopFlick(View view) {
        view.clearAnimation();
    }

    /**
     * Starts, once, the timer that lets the GVoice engine deliver its callbacks.
     */
    public static synchronized void poll() {
        // synchronized together with this null check keeps concurrent or repeated callers from
        // starting a second timer.
        if (pollTimer != null) return;
        pollTimer = new Timer();
        // Runs at once, then 100 ms after each run ends (fixed delay), on the Timer's own thread
        // rather than the main thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GvoiceManager.getInstance().getVoiceEngine().Poll();
            }
        }, 0, 100);
    }
}
