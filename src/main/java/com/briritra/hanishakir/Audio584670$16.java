package com.briritra.hanishakir;

final class Audio584670$16 implements MetadataFetchTask.ProgressListener {
    final Audio584670 this$0;
    final AudioItem val$item;

    Audio584670$16(Audio584670 audio584670, AudioItem audioItem) {
        this.this$0 = audio584670;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        // Forwards the loaded info together with the item captured when the fetch started.
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only these two codes store the message. Other failures leave lastBadHtml
        // unchanged.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
