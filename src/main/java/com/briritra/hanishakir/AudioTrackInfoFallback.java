/*
 * Shows the track-info dialog without looked-up details: it removes dialog 3, resets the
 * activity's fields, takes the title and description from the item, leaves the other fields empty
 * and opens dialog 2.
 */
package com.briritra.hanishakir;

final class AudioTrackInfoFallback implements Runnable {
    final Audio584671 owner;
    final AudioItem item;

    AudioTrackInfoFallback(Audio584671 activity, AudioItem item) {
        owner = activity;
        this.item = item;
        }

    @Override
    public final void run() {
        owner.removeDialog(3);
            owner.resetTrackInfo();
            // Here prepareTrackInfoDialog runs before the fields are filled, unlike in
            // AudioTrackInfoCallback, where it runs after.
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
