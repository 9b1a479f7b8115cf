/*
 * Passes a metadata fetch result for one item to Audio584657.showTrackInfo, and records the url of
 * any status report with code -1 or -3 in lastBadHtml; any other code is ignored.
 */
package com.briritra.hanishakir;

final class ItemLoadListener2 implements MetadataFetchTask.ProgressListener {
	final Audio584657 outer;
	final AudioItem item;
	
	ItemLoadListener2(Audio584657 audio, AudioItem item) {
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
