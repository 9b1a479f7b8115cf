/*
 * Holds per-key CacheItem records in insertion order, guarded by the map's own monitor, and turns
 * them into and out of a JSON object keyed by track address. Setters such as setStatus, setPath
 * and setDownloaded create a record on first use through track. Readers like getState and getItem
 * answer defaults for unknown keys without adding them. setStatus calls its listener outside the
 * lock, and mergeFrom deletes losing files in a background task and reports each result to the
 * delete listener.
 */
package com.briritra.hanishakir;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, one CacheItem per track address, and where their files lie. It is shared by
 * AudioCacheService and its saver, loader and updater, and stored as a JSON file in app-private
 * storage; the audio files themselves are in getDirectory().
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A single shared instance, built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Public and unsynchronized; setStatus reads it once into a local, so a concurrent change
     * cannot null it between the check and the call.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * LinkedHashMap keeps keys in insertion order, so write emits records in the order they were
     * first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. An unknown key gets a fresh CacheItem stored under it, so every
     * setter both tracks and updates; read also calls it on a new map before returning that map.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's records of tracks this one lacks. Where both hold a downloaded copy in
     * different files, this map's copy stays and the other file is deleted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both maps' monitors so neither changes during the walk.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final String key = entry.getKey();
                CacheItem mine = items.get(key);
                if (mine == null) {
                    // The other map's CacheItem object itself is stored, so both maps then share
                    // that record.
                    items.put(key, entry.getValue());
                } else if (mine.downloaded && entry.getValue().downloaded && entry.getValue().fileName != null
                        && !entry.getValue().fileName.equals(mine.fileName)) {
                    // Example: key K downloaded to a.mp3 here and to b.mp3 there keeps a.mp3 and
                    // deletes b.mp3 from the cache directory; equal names delete nothing, since
                    // that file is the one this map uses.
                    final String path = new File(getDirectory(), entry.getValue().fileName).getPath();
                    // The callback reads deleteListener when the delete finishes, not when the
                    // merge ran.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDeleteResult(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** The track has a downloaded copy, whose path getFilePath gives. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A downloaded flag without a file name counts as not cached.
        return item != null && item.downloaded && item.fileName != null;
    }

    /** Sets the state, tracking the key if it is new, and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        // The lock covers only the record update; the listener runs after it is released, so a
        // listener that calls back into the map does not run under this map's lock.
        synchronized (this) {
            track(key).state = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as NONE without being tracked.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The path of a tracked key's file; any other name is taken as a file name in the cache
     * directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: an untracked key "x.mp3" gives <cache dir>/x.mp3, while a tracked key whose
        // record has no file name yet gives null.
        String fileName = item != null ? item.fileName : key;
        return fileName != null ? new File(getDirectory(), fileName).getPath() : null;
    }

    public String getDirectory() {
        // Rebuilt on each call from the context AudioApplication keeps; the directory is not
        // created here.
        return new File(AudioApplication.context().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "cache").getPath();
    }

    /** A file in the cache directory for the key: its last path segment, made unique by the key's hash. */
    public String makePath(String key) {
        // Keeps the text after the last '/', with every character other than letters, digits, '.',
        // '_' and '-' replaced by '_'. Example: ".../a b.mp3" gives "a_b.mp3", prefixed by the hex
        // of the key's String hash, which is eight digits of two's complement when the hash is
        // negative.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is stored, and getFilePath joins it back to getDirectory(),
        // so a path in another folder later resolves into the cache directory.
        track(key).fileName = new File(path).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than a new record, so the map is not changed.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Runs under the lock, so the JSON is one consistent snapshot; the caller owns and closes the
     * stream.
     */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each record becomes an object with state, downloaded, fileName and progress;
                // JSONObject.put with a null value removes the name, so a record without a file
                // name is written without "fileName".
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    /**
     * The returned map has neither a delete nor a status listener.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read into memory before parsing; a read returning -1 ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.track(key);
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // caught below together with JSON errors.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                // A missing "fileName", as write leaves out for null names, reads back as null.
                item.fileName = o.optString("fileName", null);
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // Any malformed or incomplete record fails the whole file; no partial map is returned.
            throw new IOException("Damaged cache file", e);
        }
    }
}
