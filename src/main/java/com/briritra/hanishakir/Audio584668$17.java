/*
 * Callback bound to one activity and one item: when track info arrives, it dismisses dialog 3 and
 * fills the activity's track-info fields from the result and the item. It then refreshes the views
 * and shows dialog 2.
 */
package com.briritra.hanishakir;

final class Audio584668$17
  implements TrackInfoListener
{
  final Audio584668 activity;
  final AudioItem item;

  Audio584668$17(Audio584668 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with blank artist, album and year.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
