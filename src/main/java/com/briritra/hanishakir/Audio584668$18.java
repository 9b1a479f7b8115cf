/*
 * Runnable that opens dialog 2 for the item with only its title and description, leaving the other
 * track fields blank, the same as a null result in the listener.
 */
package com.briritra.hanishakir;

final class Audio584668$18
  implements Runnable
{
  final Audio584668 activity;
  final AudioItem item;

  Audio584668$18(Audio584668 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Runs before the fields are set, unlike the listener, which prepares the dialog after
    // updating the views.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
