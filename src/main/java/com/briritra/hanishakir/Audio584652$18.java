package com.briritra.hanishakir;

final class Audio584652$18 implements Runnable {
  final Audio584652 this$0;
  final AudioItem val$item;

  Audio584652$18(final Audio584652 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  /**
   * Shows dialog 2 with only the item's title and description. Unlike the loaded path,
   * prepareTrackInfoDialog runs here before the fields are set.
   */
  @Override
  public void run() {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
