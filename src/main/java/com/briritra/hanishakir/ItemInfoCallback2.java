/*
 * Receives fetched track info for one item and fills the outer Audio584657's trackInfo fields,
 * taking title and description from the item and leaving artist, album and year empty when no info
 * arrives; then it refreshes views and swaps dialog 3 for dialog 2.
 */
package com.briritra.hanishakir;

final class ItemInfoCallback2 implements TrackInfoListener {
	final Audio584657 outer;
	final AudioItem item;
	
	ItemInfoCallback2(Audio584657 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		
		outer.updateTrackInfoViews();
		
		// Set before prepareTrackInfoDialog and showDialog run, so both see them set.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		
		outer.showDialog(2);
	}
}
