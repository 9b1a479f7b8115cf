package com.briritra.hanishakir;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left empty.
 */
final class Audio584658$18
    implements Runnable
{

    final Audio584658 this$0;
    final AudioItem val$item;

    Audio584658$18(Audio584658 audio584658, AudioItem audioitem)
    {
        this$0 = audio584658;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are pushed only after all of them have been set.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
