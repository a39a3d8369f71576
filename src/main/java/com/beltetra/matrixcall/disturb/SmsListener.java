/*
 * On each broadcast it receives, stops all talks when do-not-disturb is 0 and the app state is not
 * idle. It reaches the talk through the activity that MyActivityManager reports as current, so
 * nothing happens unless that activity is a MainActivity.
 */
package com.beltetra.matrixcall.disturb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltetra.matrixcall.MainActivity;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.MyActivityManager;

/**
 * Unless do-not-disturb is on, an SMS that arrives during a talk stops the talk.
 */
public class SmsListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (GLOBAL.DISTURB_SETTING != 0 || GLOBAL.CURRENT_STATE == GLOBAL.STATE_IDLE) return;
        Activity activity = MyActivityManager.getInstance().getCurrentActivity();
        // instanceof is false for null, so a missing current activity is skipped as well.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).send_stop_all_talk();
        }
    }
}
