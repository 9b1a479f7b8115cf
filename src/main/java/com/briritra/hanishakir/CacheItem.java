/*
 * A plain record of one track's cache entry, with public, mutable fields; empty() returns one
 * shared instance that holds the defaults: state NONE, not downloaded, no file name, progress 0.
 */
package com.briritra.hanishakir;

/**
 * What the audio cache knows of one track, keyed by its address: its state, whether a downloaded
 * copy exists, that copy's file name in the cache directory and the stored play position.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName;
    public int progress;

    /** The item of a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
