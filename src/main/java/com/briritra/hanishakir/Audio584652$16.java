package com.briritra.hanishakir;

/**
 * Listener for one track-info fetch started for item.
 */
final class Audio584652$16 implements MetadataFetchTask.ProgressListener {
  final Audio584652 activity;
  final AudioItem item;

  Audio584652$16(final Audio584652 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onStatus(String url, int code) {
    // Keeps the URL only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
    if (code == -3 || code == -1) {
      activity.lastBadHtml = url;
    }
  }

  @Override
  public void onTrackInfo(final TrackInfo2 info) {
    activity.showTrackInfo(item, info);
  }
}
