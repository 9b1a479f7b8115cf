package com.briritra.hanishakir;

final class Audio584670$17 implements TrackInfoListener {
    final Audio584670 this$0;
    final AudioItem val$item;

    Audio584670$17(Audio584670 audio584670, AudioItem audioItem) {
        this.this$0 = audio584670;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty strings in place of artist, album and
        // year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This is always cleared here, so a value left from an earlier item is never shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // All fields are filled in before showDialog(2), so the dialog reads this item's values.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
