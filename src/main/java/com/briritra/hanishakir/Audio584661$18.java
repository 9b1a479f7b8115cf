/*
 * Runnable that shows dialog 2 for an item with no fetched info. It closes dialog 3, resets and
 * prepares the track info, fills in only the item's title and description, leaves the other fields
 * blank, refreshes the views and marks the info as showing.
 */
package com.briritra.hanishakir;

final class Audio584661$18 implements Runnable {

    final Audio584661 owner;
    final AudioItem item;

    Audio584661$18(Audio584661 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
