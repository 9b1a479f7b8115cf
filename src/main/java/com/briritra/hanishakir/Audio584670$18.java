package com.briritra.hanishakir;

final class Audio584670$18 implements Runnable {
    final Audio584670 this$0;
    final AudioItem val$item;

    Audio584670$18(Audio584670 audio584670, AudioItem audioItem) {
        this.this$0 = audio584670;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        // With no info available, only the item's own title and description are kept. The other
        // fields are blanked so earlier values do not show.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
