package com.briritra.hanishakir;

/**
 * Bound to one activity and one item. Success forwards the item and result to
 * showTrackInfo.
 */
final class Audio584668$16 implements MetadataFetchTask.ProgressListener
{
  final Audio584668 activity;
  final AudioItem item;

  Audio584668$16(Audio584668 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onStatus(String url, int code)
  {
    // Only error codes -3 and -1 keep the URL.
    switch (code)
    {
    // Any other code returns without storing the URL.
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBad7Html = url;
  }
}
