package com.briritra.hanishakir;

/**
 * Track-info callback that fills the info fields for the captured item and switches from dialog 3
 * to dialog 2.
 */
final class Audio584658$17
    implements TrackInfoListener
{

    final Audio584658 this$0;
    final AudioItem val$item;

    Audio584658$17(Audio584658 audio584658, AudioItem audioitem)
    {
        this$0 = audio584658;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year are shown empty. The title and description
        // always come from the item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are all set before updateTrackInfoViews and showDialog, so the dialog opens
        // with this item's values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
