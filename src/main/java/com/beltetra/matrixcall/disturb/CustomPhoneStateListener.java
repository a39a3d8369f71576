/*
 * Watches the phone's call state. When a call rings or is answered while the app is in a talk, it
 * asks the MainActivity it was built with to stop all talks. A do-not-disturb value of 0 is the
 * only one that lets a call interrupt.
 */
package com.beltetra.matrixcall.disturb;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.beltetra.matrixcall.MainActivity;
import com.beltetra.matrixcall.global.GLOBAL;

/**
 * Unless do-not-disturb is on, a call that rings or is answered during a talk stops the talk.
 */
public class CustomPhoneStateListener extends PhoneStateListener {
    private final MainActivity activity;

    public CustomPhoneStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        // IDLE means a call has ended and never interrupts; only RINGING and OFFHOOK go on to the
        // check below.
        if (state == TelephonyManager.CALL_STATE_IDLE) return;
        if (GLOBAL.DISTURB_SETTING == 0 && GLOBAL.CURRENT_STATE != GLOBAL.STATE_IDLE) {
            activity.send_stop_all_talk();
        }
    }
}
