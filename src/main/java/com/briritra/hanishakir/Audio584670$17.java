/*
 * Fills the activity's track info fields for one captured item from a fetched TrackInfo, then
 * opens dialog 2 after removing dialog 3.
 */
package com.briritra.hanishakir;

final class Audio584670$17 implements TrackInfoListener {
    final Audio584670 activity;
    final AudioItem item;

    Audio584670$17(Audio584670 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog: artist, album and year are set to empty
        // strings, while title and description come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, whatever the fetched info holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // The fields and views are filled before prepareTrackInfoDialog runs here.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
