package com.briritra.hanishakir;

final class Audio584665$16 implements TrackInfoLoader.LoadListener {
	final Audio584665 audio;
	final AudioItem item;

	Audio584665$16(Audio584665 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.onTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String tag, int errorCode) {
		// Only these two codes record the tag as the last failed URL. Other errors are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastFailedUrl = tag;
		}
	}
}
