/*
 * Relays a metadata fetch's progress for one captured item back to the activity, which displays
 * track info for that item and records the URL of certain failed statuses.
 */
package com.briritra.hanishakir;

final class Audio584670$16 implements MetadataFetchTask.ProgressListener {
    final Audio584670 activity;
    final AudioItem item;

    Audio584670$16(Audio584670 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        // The captured item is passed along so the activity can pair the info with it.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only these two codes store the URL. Other failures leave lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
