/*
 * Loads the GCloudVoice native library when the class loads. onCreate then publishes the
 * application context to GLOBAL, applies the language through LanguageUtils and registers
 * lifecycle callbacks. Those callbacks count started activities to log when the app enters the
 * foreground or background, and they hand each resumed activity to MyActivityManager as the
 * current one.
 */
package com.beltetra.matrixcall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MyActivityManager;
import com.beltetra.matrixcall.global.Utils;

public class MatrixCallApplication extends Application {

	private Configuration deltaConfig;

	static {
		// A load failure is only logged, so the app still starts without the native library.
		try {
			System.loadLibrary("GCloudVoice");
		} catch (UnsatisfiedLinkError e) {
			Utils.logI("Load GCloudVoice library failed!!!\n" +
					" Error: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		GLOBAL.setAppContext(getApplicationContext());

		deltaConfig = getApplicationContext().getResources().getConfiguration();

		LanguageUtils.applyChange(getApplicationContext());

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				// The count goes from 0 to 1 when the first activity starts, which marks a return
				// to the foreground; each stop lowers it, and reaching 0 again means background.
				if (activityNumber == 0) {
					Log.e("sinboss", "app回到前台");
				}
				activityNumber++;

				Log.e("sinboss", "activityNumber = " + activityNumber);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Log.e("sinboss", "activity resummed");
				MyActivityManager.getInstance().setCurrentActivity(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Log.e("sinboss", "activity paused");
			}

			@Override
			public void onActivityStopped(Activity activity) {
				activityNumber--;

				Log.e("sinboss", "activityNumber = " + activityNumber);

				if (activityNumber == 0) {
					Log.e("sinboss", "app回到后台");
				}

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});
	}

	/**
	 * This instance field is initialized at construction, so it is 0 before onCreate registers the
	 * callbacks.
	 */
	private int activityNumber = 0;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageUtils.wrapContext(base));
	}
}
