/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then opens
 * dialog 2 after removing dialog 3.
 */
package com.briritra.hanishakir;

final class Audio584658$17
    implements TrackInfoListener
{

    final Audio584658 activity;
    final AudioItem item;

    Audio584658$17(Audio584658 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year but with the
        // item's own title and description.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // TrackInfo supplies no shoutcast value here, so this field is always blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are all set before updateTrackInfoViews and showDialog, so the dialog opens
        // with this item's values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
