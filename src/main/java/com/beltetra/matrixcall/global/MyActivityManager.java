/*
 * An eagerly created singleton that remembers one activity through a weak reference, so holding it
 * does not keep the activity alive. getCurrentActivity returns null before any set, or after the
 * activity has been collected.
 */
package com.beltetra.matrixcall.global;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class MyActivityManager {

    private WeakReference<Activity> sCurrentActivityWeakRef;
    private static MyActivityManager mInstance = new MyActivityManager();

    public static MyActivityManager getInstance() {
        return mInstance;
    }

    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (sCurrentActivityWeakRef != null) {
            currentActivity = sCurrentActivityWeakRef.get();
        }
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        sCurrentActivityWeakRef = new WeakReference<>(activity);
    }

}
