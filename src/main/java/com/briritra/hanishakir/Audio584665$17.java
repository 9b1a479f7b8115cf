/*
 * Receives the result of a track info lookup for one item: it removes dialog 3, clears the track
 * info fields and fills them from the item and the result, using empty strings when the result is
 * null, then prepares and shows dialog 2.
 */
package com.briritra.hanishakir;

final class Audio584665$17 implements TrackInfoListener {
	final Audio584665 audio;
	final AudioItem item;

	Audio584665$17(Audio584665 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
