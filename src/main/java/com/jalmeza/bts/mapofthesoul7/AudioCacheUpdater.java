/*
 * Marks one item downloaded in the map of a named cache file, then writes that file, on a
 * foreground worker. It uses the map already registered under the name. If none is registered, it
 * reads the file into a fresh map, which starts empty when the file is missing, and registers the
 * result. A broadcast whose action ends in SAVED, CANCELLED or ERROR carries the key; a SAVED one
 * also carries the path and the request's autoplay extras.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded item saved and DOWNLOADED in the map of a cache file that is not the current
 * one, and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action returns without a broadcast and without entering the
        // foreground.
        if (null == intent || !"com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        AudioCacheSaver.goForeground(this);
        final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.AUDIO_CACHE_FILENAME");
        final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.KEY");
        final String path = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.PATH");
        final File file = getFileStreamPath(fileName);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (null == map) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // A read that fails partway throws on to the outer catch: the result is ERROR
                    // and nothing is registered.
                    map.read(file);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            if (cancelled) result = "CANCELLED";
            else {
                // Path and saved are set before the status, so a status listener already sees the
                // finished item.
                map.setLocalPath(itemKey, path);
                map.setSaved(itemKey, true);
                map.setStatus(itemKey, CacheItem.CacheStatus.DOWNLOADED);
                // The map is registered before the write, so it stays registered even if the write
                // throws and the broadcast says ERROR.
                AudioCacheService.putMap(fileName, map);
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcastIntent = new Intent("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.KEY", itemKey);
        // Only a SAVED broadcast carries the path and autoplay extras; AUTOPLAY is false when the
        // request lacks it.
        if ("SAVED".equals(result)) {
            broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.PATH", path);
            broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", false));
            broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
