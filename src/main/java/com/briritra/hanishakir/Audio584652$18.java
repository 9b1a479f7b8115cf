/*
 * Shows dialog 2 for one item without fetched info: only the title and description are filled from
 * the item, and every other track-info field is blank.
 */
package com.briritra.hanishakir;

final class Audio584652$18 implements Runnable {
  final Audio584652 activity;
  final AudioItem item;

  Audio584652$18(final Audio584652 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
