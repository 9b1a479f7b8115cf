/*
 * Provides the two ad hooks that the audio screen calls: loadAd with the screen and its container,
 * and refresh on restart. Both return without doing any work.
 */
package com.briritra.hanishakir;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad network the screens were built for: it shows no ad, and the screens' ad
 * container stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
