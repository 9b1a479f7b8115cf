/*
 * Shows track info for one item without fetched metadata: it removes dialog 3, resets and prepares
 * the Audio584653 fields, keeps the item's title and description, blanks the rest, then shows
 * dialog 2.
 */
package com.briritra.hanishakir;

final class ItemLoadRunnable implements Runnable {
	final Audio584653 outer;
	final AudioItem item;
	
	ItemLoadRunnable(Audio584653 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike ItemInfoCallback, the dialog is prepared before the fields are set.
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
