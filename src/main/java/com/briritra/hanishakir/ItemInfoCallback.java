/*
 * Receives fetched track info for one item and fills the outer Audio584653's track fields, taking
 * title and description from the item and leaving artist, album and year empty when no info
 * arrives; then it refreshes views and swaps dialog 3 for dialog 2.
 */
package com.briritra.hanishakir;

final class ItemInfoCallback implements TrackInfoListener {
	final Audio584653 outer;
	final AudioItem item;
	
	ItemInfoCallback(Audio584653 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		
		outer.updateTrackInfoViews();
		
		// Set before prepareTrackInfoDialog and showDialog run, so both see it set.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		
		outer.showDialog(2);
	}
}
