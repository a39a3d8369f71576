/*
 * Keeps one GVoice engine for the whole process and configures it with the app id, the key and the
 * current user's phone number.
 */
package com.beltetra.matrixcall.gvoice;

import android.app.Activity;

import com.beltetra.matrixcall.global.GLOBAL;
import com.tencent.gcloud.voice.GCloudVoiceEngine;

/**
 * Holds the GVoice engine and sets it up for this user.
 */
public class GvoiceManager {
    private static final String GVOICE_APP_ID = "YOUR_GVOICE_APP_ID";
    private static final String GVOICE_APP_KEY = "YOUR_GVOICE_APP_KEY";
    private static final GvoiceManager instance = new GvoiceManager();
    private final GCloudVoiceEngine engine = GCloudVoiceEngine.getInstance();

    public static GvoiceManager getInstance() {
        return instance;
    }

    /**
     * Returns the engine's code, 0 on success.
     */
    public int initGvoice(Activity activity) {
        // The order matters. The engine first gets its context, then its app info with
        // GLOBAL.PHONE_NUMBER as the user id, so that number must already be set, and only then
        // Init.
        engine.init(activity.getApplicationContext(), activity);
        engine.SetAppInfo(GVOICE_APP_ID, GVOICE_APP_KEY, GLOBAL.PHONE_NUMBER);
        return engine.Init();
    }

    public GCloudVoiceEngine getVoiceEngine() {
        return engine;
    }
}
