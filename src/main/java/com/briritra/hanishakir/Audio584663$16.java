package com.briritra.hanishakir;

final class Audio584663$16
  implements MetadataFetchTask.ProgressListener
{
  final Audio584663 activity;
  final AudioItem item;

  Audio584663$16(Audio584663 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  /**
   * Any other code returns early and leaves the URL already held in lastBadHtml unchanged.
   */
  @Override
  public final void onStatus(String url, int code)
  {
    // only failures with code -1 or -3 keep the URL
    if (code != -3 && code != -1)
    {
      return;
    }
    this.activity.lastBadHtml = url;
  }
}
