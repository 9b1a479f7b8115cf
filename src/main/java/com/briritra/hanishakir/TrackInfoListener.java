/*
 * Has one method only, so a lambda can receive the result.
 */
package com.briritra.hanishakir;

/**
 * Receives a file's tags on the main thread; null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
