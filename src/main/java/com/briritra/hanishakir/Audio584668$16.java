package com.briritra.hanishakir;

/**
 * Bound to one activity and one item. Success forwards the item and result to
 * onGetTrackInfoFinished.
 */
final class Audio584668$16 implements MetadataFetchTask.LoadListener
{
  final Audio584668 activity;
  final AudioItem item;

  Audio584668$16(Audio584668 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
  {
    this.activity.onGetTrackInfoFinished(this.item, trackInfo);
  }

  @Override
  public final void onLoadError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned text.
    switch (errorCode)
    {
    // Any other code returns without storing the text.
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastHtml = html;
  }
}
