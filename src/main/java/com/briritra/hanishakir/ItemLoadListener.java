/*
 * Passes a metadata fetch result for one item to Audio584653.showTrackInfo, and records the url of
 * any status report with code -1 or -3 in lastBadHtml; other codes are ignored.
 */
package com.briritra.hanishakir;

final class ItemLoadListener implements MetadataFetchTask.ProgressListener {
	final Audio584653 outer;
	final AudioItem item;
	
	ItemLoadListener(Audio584653 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		outer.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onStatus(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		}
	}
}
