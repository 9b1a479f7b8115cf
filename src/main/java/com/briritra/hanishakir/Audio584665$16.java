package com.briritra.hanishakir;

final class Audio584665$16 implements MetadataFetchTask.ProgressListener {
	final Audio584665 audio;
	final AudioItem item;

	Audio584665$16(Audio584665 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(String tag, int errorCode) {
		// Only these two codes record the tag as the last failed URL. Other errors are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastFailedUrl = tag;
		}
	}
}
