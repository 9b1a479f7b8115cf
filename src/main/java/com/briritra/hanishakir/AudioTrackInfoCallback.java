/*
 * Receives looked-up details for one AudioItem and shows them: it removes dialog 3, fills the
 * owner activity's track-info fields, updates its views and opens dialog 2.
 */
package com.briritra.hanishakir;

final class AudioTrackInfoCallback implements TrackInfoListener {
    final Audio584671 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio584671 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
        // Title and description always come from the item; a null info leaves artist, album and
        // year as empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
            } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            }
        owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            // Runs after the fields and views are set, just before showDialog(2).
            owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        }
    }
