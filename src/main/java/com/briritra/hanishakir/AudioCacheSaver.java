/*
 * Saves on the IntentService worker thread. It looks up the map registered under the requested
 * file name, writes it as JSON over that file, and broadcasts the outcome with the file name. A
 * name with no registered map yields ERROR without touching the file.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in app-private
 * storage and answers SAVED or ERROR. Started as a foreground service, it shows the cache's
 * notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.briritra.hanishakir.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for each start request before the intent is queued, so the notification is up
        // before the work begins.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.saving_cache)).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // Only a map already registered is saved; the saver never reads the file first.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.briritra.hanishakir.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the IntentService has drained its queue and is stopping.
        stopForeground(true);
        super.onDestroy();
    }
}
