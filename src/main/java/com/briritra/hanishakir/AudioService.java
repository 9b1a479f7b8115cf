package com.briritra.hanishakir;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers, on their worker threads, after a fresh load. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers with the playlist as it was before expanding. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
