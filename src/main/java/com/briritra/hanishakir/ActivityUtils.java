/*
 * Gives the app's name for the share text. getAppNameId reads the label resource id from the
 * application info, and getAppName turns a string id into text through the context.
 */
package com.briritra.hanishakir;

import android.content.Context;

/**
 * The app's name, which stands in the share text when no track gives one.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
