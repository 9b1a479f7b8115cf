package com.briritra.hanishakir;

final class Audio584652$17 implements TrackInfoListener {
  final Audio584652 this$0;
  final AudioItem val$item;

  Audio584652$17(final Audio584652 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public void onTrackInfo(final TrackInfo track_info) {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // With no track info, the fields become empty strings, so the dialog never reads a leftover
    // value.
    if (track_info != null) {
      this$0.trackInfoArtist = track_info.artist;
      this$0.trackInfoAlbum = track_info.album;
      this$0.trackInfoYear = track_info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
