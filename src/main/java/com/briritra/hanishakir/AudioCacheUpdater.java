/*
 * Applies one download result to a cache map by name. The map registered with AudioCacheService is
 * used when there is one; otherwise the file is read, or a new map is begun when no file exists
 * yet. The key's file name, downloaded flag and DOWNLOADED state are set in that order, and the
 * whole map is written back over the file. The outcome is broadcast with KEY in either case.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished background download in a cache map file that is not the loaded one: marks KEY
 * downloaded at PATH and saves the file, then answers SAVED (with KEY, PATH and the autoplay
 * extras) or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.briritra.hanishakir.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.saving_cache)).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        // The action is chosen after the work, as SAVED or ERROR; the category and KEY are added
        // on both paths.
        Intent intent = new Intent();
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh, empty map, so the first finished download
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The file name is set before the state changes, so a status listener on a registered
            // map sees the file name already recorded.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // A map read from the file here has no status listener, so only its record changes.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            intent.setAction("com.briritra.hanishakir.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtra(EXTRA + "PATH", path);
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast selects the putExtra(String, Parcelable) overload for the generic
            // getParcelableExtra result; a missing extra is passed on as null.
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            intent.setAction("com.briritra.hanishakir.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
