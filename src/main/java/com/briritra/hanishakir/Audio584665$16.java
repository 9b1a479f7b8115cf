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
	public final void onStatus(String url, int code) {
		// Only these two codes record the URL as the last failed one. Other errors are ignored.
		if (code == -3
				|| code == -1) {
			audio.lastFailedUrl = url;
		}
	}
}
