/*
 * Receives the fetched track info for one item and shows it in dialog 2 after closing dialog 3.
 * Artist, album and year come from trackInfo, or are blank when it is null. Title and description
 * always come from the item, and the shoutcast field is cleared.
 */
package com.briritra.hanishakir;

final class Audio584652$17 implements TrackInfoListener {
  final Audio584652 activity;
  final AudioItem item;

  Audio584652$17(final Audio584652 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    // All fields are set and the views refreshed before the dialog is prepared and shown.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
