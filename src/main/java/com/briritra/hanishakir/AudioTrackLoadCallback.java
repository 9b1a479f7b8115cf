package com.briritra.hanishakir;

final class AudioTrackLoadCallback implements MetadataFetchTask.ProgressListener {
    final Audio584671 owner;
    final AudioItem item;

    AudioTrackLoadCallback(Audio584671 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        owner.showTrackInfo(item, result);

    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the new URL. Every other code leaves lastBadHtml
        // unchanged.
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastBadHtml = url;
    }
}
