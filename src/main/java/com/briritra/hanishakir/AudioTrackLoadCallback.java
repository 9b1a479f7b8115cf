package com.briritra.hanishakir;

final class AudioTrackLoadCallback implements MetadataFetchTask.ProgressListener {
    final Audio584671 owner;
    final AudioItem item;

    AudioTrackLoadCallback(Audio584671 base, AudioItem item) {
        owner = base;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        owner.showTrackInfo(item, result);

    }

    @Override
    public final void onStatus(String path, int issue) {
        // Only issue codes -3 and -1 record the new path. Every other code leaves lastBadHtml
        // unchanged.
        if (issue != -3 && issue != -1) {
            return;
        }
        owner.lastBadHtml = path;
    }
}
