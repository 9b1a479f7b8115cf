/*
 * Shows track info for one item without fetched metadata: it removes dialog 3, resets and prepares
 * the Audio584657 trackInfo fields, keeps the item's title and description, blanks the rest, then
 * shows dialog 2.
 */
package com.briritra.hanishakir;

final class ItemLoadRunnable2 implements Runnable {
	final Audio584657 outer;
	final AudioItem item;
	
	ItemLoadRunnable2(Audio584657 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike ItemInfoCallback2, the dialog is prepared before these fields are set.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
