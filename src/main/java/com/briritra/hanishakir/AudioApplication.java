/*
 * Stores the Application object in a static field during onCreate, so context() returns null until
 * the process has created it.
 */
package com.briritra.hanishakir;

import android.app.Application;
import android.content.Context;

/**
 * The app's process-wide context, for the helpers that are called without one (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context context() {
        return context;
    }
}
