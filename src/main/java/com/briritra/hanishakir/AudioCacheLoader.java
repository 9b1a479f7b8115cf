/*
 * Runs on the IntentService worker thread, one request at a time: the named file is parsed into a
 * map, the map is registered with AudioCacheService, and the outcome is broadcast locally with the
 * request's extras.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from app-private storage and registers the map with AudioCacheService
 * under its name, then answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.briritra.hanishakir.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map is registered only after read has parsed the whole file, so a damaged file
            // (read throws IOException) leaves whatever is registered under this name unchanged.
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.briritra.hanishakir.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is not used here; it is only passed back to the receiver of the
        // broadcast.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
