/*
 * Declares only the callback through which a cache map reports each key's new state.
 */
package com.briritra.hanishakir;

/**
 * The audio cache as its users see it: AudioCacheService, whose map reports each status change.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
