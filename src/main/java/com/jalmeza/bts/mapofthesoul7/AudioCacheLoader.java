/*
 * Loads one saved audio cache file into a fresh map with the default capacity and no delete
 * listener. Unless the service is being destroyed, it then registers that map under the file name.
 * The outcome goes out as a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND
 * or ERROR, with the file name and the request's MERGE_AND_DELETE flag.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and checked only after the read has finished, so a read already under way
     * always runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;
        final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(getFileStreamPath(fileName));
            if (cancelled) result = "CANCELLED";
            else {
                AudioCacheService.putMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from other read or parse failures, which end in
            // ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
        // The flag is passed through unchanged, false when the request lacks it, for the receiver
        // to act on.
        broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
