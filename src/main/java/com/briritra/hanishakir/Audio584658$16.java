/*
 * Receives metadata-fetch progress for one AudioItem: track info is passed to the activity's
 * showTrackInfo together with that item, and chosen status codes store the URL in the activity.
 */
package com.briritra.hanishakir;

final class Audio584658$16 implements MetadataFetchTask.ProgressListener
{
    /**
     * Captured at construction so each callback knows its item.
     */
    final Audio584658 activity;
    final AudioItem item;

    Audio584658$16(Audio584658 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Every other code is ignored.
        switch (code)
        {
        case -2: 
        case 0:
        case 2:
        default:
            break;

        case -3: 
        case -1: 
            activity.lastBadHtml = url;
            break;
        }
    }
}
