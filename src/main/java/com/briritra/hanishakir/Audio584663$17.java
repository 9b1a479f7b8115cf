package com.briritra.hanishakir;

final class Audio584663$17
  implements TrackInfoCallback
{
  final Audio584663 activity;
  final AudioItem item;

  Audio584663$17(Audio584663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoTimeout();
    this.activity.editTitle = this.item.title;
    // A null result still opens the editor, with artist, album and genre blank and title and
    // location taken from the item.
    if (trackInfo != null)
    {
      this.activity.editArtist = trackInfo.artist;
      this.activity.editAlbum = trackInfo.album;
      this.activity.editGenre = trackInfo.genre;
    }
    else
    {
      this.activity.editArtist = "";
      this.activity.editAlbum = "";
      this.activity.editGenre = "";
    }
    this.activity.editComment = "";
    this.activity.editLocation = this.item.location;
    this.activity.updateTrackInfoViews();
    // Set only after the fields are filled and the views updated, just before dialog 2 is shown.
    this.activity.editingTrack = true;
    this.activity.releaseTrackInfoTask();
    this.activity.showDialog(2);
  }
}
