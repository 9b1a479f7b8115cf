/*
 * Returns PlayerType.STREAM for every context; no stored preference is read.
 */
package com.briritra.hanishakir;

import android.content.Context;

/**
 * The user's playback preferences. Every track is streamed by the app's own player.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
