package com.briritra.hanishakir;

/**
 * Passes one item's result to its owner and keeps progress text for only two codes.
 */
final class Audio584661$16 implements MetadataFetchTask.ProgressListener {
    final Audio584661 owner;
    final AudioItem item;

    Audio584661$16(Audio584661 adapter, AudioItem audioItem)
    {
        this.owner = adapter;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 audioResult)
    {
        owner.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onStatus(String contentType, int httpStatusCode)
    {
        // Only codes -3 and -1 store the text in owner.lastHtml; every other code is ignored.
        switch (httpStatusCode)
        {
            case -3:
            case -1:
                owner.lastHtml = contentType;
                break;
        }
    }
}
