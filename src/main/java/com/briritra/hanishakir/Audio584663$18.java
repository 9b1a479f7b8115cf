package com.briritra.hanishakir;

/**
 * Opens the same editor as the track-info callback, with only title and location filled and every
 * other field blank.
 */
final class Audio584663$18
  implements Runnable
{
  final Audio584663 activity;
  final AudioItem item;

  Audio584663$18(Audio584663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoTimeout();
    this.activity.releaseTrackInfoTask();
    this.activity.editTitle = this.item.title;
    this.activity.editArtist = "";
    this.activity.editAlbum = "";
    this.activity.editGenre = "";
    this.activity.editComment = "";
    this.activity.editLocation = this.item.location;
    this.activity.updateTrackInfoViews();
    this.activity.editingTrack = true;
    this.activity.showDialog(2);
  }
}
