package com.briritra.hanishakir;

/**
 * Passes one item's result to its owner and keeps the URL for only two codes.
 */
final class Audio584661$16 implements MetadataFetchTask.ProgressListener {
    final Audio584661 owner;
    final AudioItem item;

    Audio584661$16(Audio584661 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 store the URL in owner.lastHtml; every other code is ignored.
        switch (code)
        {
            case -3:
            case -1:
                owner.lastHtml = url;
                break;
        }
    }
}
