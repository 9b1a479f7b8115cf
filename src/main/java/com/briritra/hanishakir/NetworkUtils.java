/*
 * Two static checks. External storage counts only when its state is exactly MEDIA_MOUNTED, so a
 * read-only mount fails. The network counts only when the ConnectivityManager of
 * AudioApplication.context() reports an active, connected network.
 */
package com.briritra.hanishakir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The two checks the audio cache rests on: cached files are trusted only while their storage is
 * there, and downloads start only while a network is.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) AudioApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no default network both read as offline.
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
