package com.briritra.hanishakir;

/**
 * Shows dialog 2 for one item with only its title and description, leaving artist, album, year and
 * Shoutcast fields empty, after removing dialog 3.
 */
final class Audio584665$18 implements Runnable {
	final Audio584665 audio;
	final AudioItem item;

	Audio584665$18(Audio584665 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
