/*
 * Writes the map registered under a file name to that file in the app's files folder. The outcome
 * goes out as a local broadcast whose action ends in SAVED, CANCELLED or ERROR, with the file
 * name. The service enters the foreground first, through a helper that AudioCacheUpdater also
 * uses.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the saver and the updater go to the foreground before
     * their work.
     */
    static void goForeground(Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // The notification id comes from a resource, so it is never 0, a value startForeground
        // does not accept.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;
        // Foreground is entered before anything else, the cancel check included.
        goForeground(this);
        final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR stays when no map is registered under the name or when the write throws.
        String result = "ERROR";
        // The flag set by onDestroy is checked once, before writing; a write already under way is
        // not stopped.
        if (cancelled) result = "CANCELLED";
        else if (null != map) {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
