/*
 * Declares the callback an AudioCacheMap uses to report each status change.
 */
package com.jalmeza.bts.mapofthesoul7;

/**
 * What an audio cache tells its listeners.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.CacheStatus status);
    }
}
