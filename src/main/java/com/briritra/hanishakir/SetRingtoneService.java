/*
 * Runs on the IntentService worker thread, handling one intent at a time. onHandleIntent reads the
 * track, its asset folder and the RingtoneManager type from the extras, checks them, and calls
 * setSound; any failure there becomes an error result. setSound inserts a MediaStore audio row,
 * streams the track's bytes into it, and only then sets it as the default for that type. finish
 * reports every outcome the same way, so callers listen for the two broadcast actions.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into shared storage
 * through MediaStore and sets it with RingtoneManager. The outcome is toasted and broadcast
 * (RINGTONE_SET or ERROR). A live stream is refused.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.briritra.hanishakir.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Uses -1 when the extra is missing. That value matches none of the three types, so
        // typeName becomes 0.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        int typeName = type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : 0;
        // typeName 0 also marks an unknown type, so both a missing item and a bad type end here.
        if (item == null || typeName == 0) {
            finish(false, getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLive()) {
            finish(false, getString(R.string.unable_to_set_live_stream, getString(typeName)));
        } else {
            try {
                setSound(item, folder, type);
                finish(true, getString(R.string.sound_set, item.title, getString(typeName)));
            } catch (IOException | RuntimeException e) {
                finish(false, getString(R.string.unable_to_set_sound, getString(typeName)));
            }
        }
    }

    /** Adds a copy of the track to MediaStore's audio in the folder of its type and makes it the default. */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // The last path segment names the file: for example, "x/y/track1.ogg" gives "track1.ogg"
        // and the extension "ogg".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // When MimeTypeMap has no type for the extension, a type is built from the extension
        // itself, so "abc" gives "audio/abc".
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        // The folder and the IS_ flags follow the chosen type. Because onHandleIntent has already
        // rejected other types, the last branch is reached only for TYPE_ALARM.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means no row was created; throwing sends this case to the error path in
        // onHandleIntent.
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        String cached = AudioService.cachedPath(item);
        // Picks the source in this order: an asset, looked up under folder when one is given;
        // otherwise the cached copy that AudioService reports; otherwise the remote URL itself.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1. Try-with-resources closes both streams
            // even when a write throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Runs only after the copy has finished without an exception, so the default is never
        // switched to a row whose copy failed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private void finish(boolean success, final String message) {
        Intent result = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
        // Because the intent carries a category, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // onHandleIntent runs on a worker thread with no Looper, so the toast is posted to the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
