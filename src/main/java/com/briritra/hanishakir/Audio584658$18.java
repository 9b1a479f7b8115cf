/*
 * Opens dialog 2 for one AudioItem after removing dialog 3, showing only the item's title and
 * description and leaving artist, album, year and shoutcast blank.
 */
package com.briritra.hanishakir;

final class Audio584658$18
    implements Runnable
{

    final Audio584658 activity;
    final AudioItem item;

    Audio584658$18(Audio584658 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here this runs before the fields are set, unlike in Audio584658$17.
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
