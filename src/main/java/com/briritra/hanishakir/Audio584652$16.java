package com.briritra.hanishakir;

/**
 * Listener for one track-info fetch started for val$item.
 */
final class Audio584652$16 implements MetadataFetchTask.ProgressListener {
  final Audio584652 this$0;
  final AudioItem val$item;

  Audio584652$16(final Audio584652 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public void onStatus(String bad_html, int status_code) {
    // Keeps the page text only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
    if (status_code == -3 || status_code == -1) {
      this$0.lastBadHtml = bad_html;
    }
  }

  @Override
  public void onTrackInfo(final TrackInfo2 track_info) {
    this$0.showTrackInfo(val$item, track_info);
  }
}
