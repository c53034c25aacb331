/*
 * Holds one cached audio file's name, local path, size, saved flag and status; a new item has
 * empty strings, size 0, and is unsaved and READY.
 */
package com.jalmeza.bts.mapofthesoul7;

/**
 * One cached audio file of an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String name = "";
    public String path = "";
    public long size;
    public boolean saved;
    public CacheStatus status = CacheStatus.READY;

    /**
     * The item a lookup of an unknown key gives.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
