package com.briritra.hanishakir;

import android.os.AsyncTask;

/**
 * A track-info fetch, which a screen holds while its progress dialog shows and cancels when the
 * dialog is.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
