package com.briritra.hanishakir;

final class ItemInfoCallback implements TrackInfoCallback {
	final Audio584653 outer;
	final AudioItem item;
	
	ItemInfoCallback(Audio584653 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onItemInfo(TrackInfo ti) {
		outer.removeDialog(3);
		outer.clearDialogMessage();
		outer.trackTitle = this.item.title;
		if (ti != null) {
			outer.trackArtist = ti.artist;
			outer.trackAlbum = ti.album;
			outer.trackYear = ti.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		
		outer.downloadAlbumArtImage();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		
		outer.showDialog(2);
	}
}
