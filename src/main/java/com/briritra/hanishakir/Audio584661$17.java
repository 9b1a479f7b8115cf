/*
 * Callback for fetched track info. It closes dialog 3, clears the owner's track fields and refills
 * them: the title and description come from the item, and the artist, album and year come from
 * trackInfo, or are blank when it is null. The shoutcast field is left empty. It then refreshes
 * the views, marks the info as showing, prepares the dialog and shows dialog 2.
 */
package com.briritra.hanishakir;

final class Audio584661$17 implements TrackInfoListener {

    final Audio584661 owner;
    final AudioItem item;

    Audio584661$17(Audio584661 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
