/*
 * Opens dialog 2 for one captured item using only its title and description, with artist, album,
 * year and shoutcast set to empty strings.
 */
package com.briritra.hanishakir;

final class Audio584670$18 implements Runnable {
    final Audio584670 activity;
    final AudioItem item;

    Audio584670$18(Audio584670 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike the TrackInfo listener, this path calls prepareTrackInfoDialog before the fields
        // are filled and the views updated.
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
