package com.briritra.hanishakir;

/**
 * Load callback holding the activity and the item it was started for.
 */
final class Audio584658$16 implements MetadataFetchTask.ProgressListener
{
    final Audio584658 this$0;
    final AudioItem val$item;

    Audio584658$16(Audio584658 audio584658, AudioItem audioitem)
    {
        this$0 = audio584658;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Every other code is ignored.
        switch (i)
        {
        case -2: 
        case 0:
        case 2:
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
