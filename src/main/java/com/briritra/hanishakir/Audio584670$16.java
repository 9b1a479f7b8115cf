package com.briritra.hanishakir;

final class Audio584670$16 implements MetadataFetchTask.LoadListener {
    final Audio584670 this$0;
    final AudioItem val$item;

    Audio584670$16(Audio584670 audio584670, AudioItem audioItem) {
        this.this$0 = audio584670;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        // Forwards the loaded info together with the item captured when the fetch started.
        Audio584670.access$3300(this.this$0, this.val$item, trackInfo2);
    }

    @Override
    public final void onLoadFailed(String str, int i) {
        // Only these two codes store the message. Other failures leave trackInfoErrorMessage
        // unchanged.
        if (i == -3 || i == -1) {
            this.this$0.trackInfoErrorMessage = str;
        }
    }
}
