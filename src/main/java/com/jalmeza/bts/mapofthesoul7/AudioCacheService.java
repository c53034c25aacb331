/*
 * Keeps the audio cache map of the current cache file in memory, starts downloads and deletions of
 * its items, and reports their results to the app as local broadcasts. Requests come in through
 * onStartCommand or the public methods. Downloads go to FileDownloader, map loading to
 * AudioCacheLoader and saving to AudioCacheSaver, and an item that finishes for a different cache
 * file goes to AudioCacheUpdater. Four receivers registered in onCreate turn those services'
 * broadcasts back into map updates. A static registry, reached through getMap and putMap, holds
 * maps by cache file name. While downloads run the service stays in the foreground;
 * foregroundCount and pendingDownloads track them, and when the count reaches zero the map is
 * saved if it changed and the notification is removed.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache maps and the downloads of their items.
 */

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and set back to null in onDestroy, so a non-null field means the receiver is
     * registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file whose map is currentMap. While it is empty, SAVE_CACHE and LOAD_CACHE without a
     * FILENAME have no name to fall back to, and saveIfChanged does nothing because startSaving
     * ignores an empty name.
     */
    String currentFileName = "";
    /**
     * Cache file an AudioCacheLoader was started for. Loader results for other names are ignored,
     * and loadCache will not start the same file again until a matching result clears this to
     * empty.
     */
    private String loadingFileName;
    /**
     * Cache file an AudioCacheSaver was started for. startSaving skips a second save of the same
     * name, and the saver receiver only acts on results for this name, clearing it afterwards.
     */
    private String savingFileName;
    /**
     * Cache file to load once the running save ends. Each saver result starts and clears it, and
     * loadCache and a plain LOADED result clear it when they handle the same name.
     */
    private String pendingFileName = "";
    /**
     * Compared by hasChanged against lastSaveTime. Status changes, merges and loads stamp this
     * field, and only a SAVED result stamps lastSaveTime. Both start at zero, so the map counts as
     * unchanged until the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Map that every item method works on. setCurrentFile and a merging LOADED replace it, and
     * onDestroy sets it to null, which is why each public accessor checks it for null.
     */
    AudioCacheMap currentMap;
    // android local broadcast manager
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional direct listener. statusListener calls it after sending the STATUS_CHANGE broadcast;
     * while it is null only the broadcast goes out.
     */
    private StatusListener statusCallback;

    /**
     * Capacity passed to each AudioCacheMap that this service creates itself.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Created on first use by getNotificationBuilder and then reused, so progress updates change
     * the text and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads this service is following. It rises when download starts one, or when a
     * DOWNLOADING broadcast arrives for a key not yet pending. It falls when one ends and is reset
     * to zero at or below zero, at which point foreground mode ends.
     */
    private int foregroundCount;

    /**
     * Counts one more download and puts the service in the foreground. Calling startForeground
     * again with the same notification id replaces the notification shown instead of adding a
     * second one.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Given to the maps this service creates or adopts so that deletions a map performs on its own
     * are reported. Success goes out as DELETED and failure as an ERROR carrying the item key and
     * a message that names the path.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String itemKey, String path, boolean success) {
            if (success) broadcastDeleted(itemKey, path);
            else {
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    {
        // default map until a cache file is set
        currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    }

    /**
     * Attached to each map that becomes current. Each status change in that map is broadcast as
     * STATUS_CHANGE with the status name in STATUS and the item key in FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        /**
         * Broadcasts the new status of an item and forwards it to the status callback.
         */
        @Override
        public void onStatusChanged(String itemKey, CacheItem.CacheStatus status) {
            // Stamping the change time here is what makes hasChanged true after a status update.
            // Without it, the end of the last download would not lead saveIfChanged to write the
            // map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.STATUS", status.name());
            intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILE", itemKey);
            localBroadcastManager.sendBroadcast(intent);
            if (null != statusCallback) statusCallback.onStatusChanged(itemKey, status);
        }
    };

    /**
     * Keys of downloads in progress. The set is created on the first add and set back to null when
     * its last key is removed, so every reader and every removal checks it for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Sent by download when a cached item's local file exists and no download is needed. It
     * carries the same FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String itemKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI", itemKey);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called for a finished download, from the downloader receiver for items of the current map
     * and from the updater receiver once another map has recorded the item.
     */
    final void broadcastDownloaded(String itemKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI", itemKey);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A broadcast is
     * acted on when it names the current cache file or when its item key is already in the current
     * map. The action checks are separate ifs, but each action string matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads started for the current cache file. A download for another
            // file is still handled when its key also exists in the current map.
            final boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
                // A missing or empty item key makes the broadcast do nothing.
                if (null != itemKey && itemKey.length() > 0) {
                    if (isCurrentFile || currentMap.contains(itemKey)) {
                        final String path = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH");
                        currentMap.setStatus(itemKey, CacheItem.CacheStatus.DOWNLOADING);
                        // A download that this service did not start is counted here, as its end
                        // lowers the count like the others.
                        if (!isPending(itemKey)) foregroundCount++;
                        // The set ignores a key that is already present, so a key that was pending
                        // before is neither stored nor counted twice.
                        addPending(itemKey);
                        // Listeners of this service see the start under the AudioCache DOWNLOADING
                        // action, with the same key and path as the downloader sent.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI", itemKey);
                        downloadingIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
                if (null != itemKey && itemKey.length() > 0) {
                    if (isCurrentFile || currentMap.contains(itemKey)) {
                        final String path = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH");
                        // The saved flag is set before the status becomes DOWNLOADED, so anything
                        // reacting to that status finds the item already marked saved.
                        currentMap.setSaved(itemKey, true);
                        currentMap.setStatus(itemKey, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download request and comes
                        // back in this broadcast. If it was cancelled meanwhile, it is skipped
                        // without any report.
                        if (intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below, because after removal isPending
                        // would return false. A download for the current file counts even when its
                        // key is not in pendingDownloads.
                        boolean wasPending = isCurrentFile || isPending(itemKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(itemKey, path);
                        if (wasPending) {
                            // Example: with two downloads running the count is 2. The first
                            // DOWNLOADED makes it 1 and the service stays in the foreground. The
                            // second makes it 0, which calls saveIfChanged and
                            // stopForeground(true), removing the notification.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                // Reset to zero so that a decrement for a download that was never
                                // counted cannot leave the count negative. Example: at -1, two new
                                // downloads bring it to 1, and the first one to end would drop it
                                // to 0 and end foreground mode while the second still runs.
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // the file does not belong to the current cache map, start a service to put this
                        // new file in its respective cache map
                        final String path = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH");
                        // File name, key and path must all be non-empty before the updater is
                        // started; without them the update is skipped.
                        if (null != fileName && !fileName.isEmpty() && null != itemKey && !itemKey.isEmpty() && null != path && !path.isEmpty()) {
                            final Intent serviceIntent = new Intent("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras are copied first and the three explicit
                            // extras are put after them, so the updater also receives the autoplay
                            // extras, while FILENAME, KEY and PATH hold the values checked above.
                            if (null != intent) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.KEY", itemKey);
                            serviceIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; it changes neither the map nor
            // foregroundCount.
            if ("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
                if (null != itemKey && itemKey.length() > 0) {
                    if (isCurrentFile || currentMap.contains(itemKey)) {
                        long progressBytes = intent.getLongExtra("com.jalmeza.bts.mapofthesoul7.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.jalmeza.bts.mapofthesoul7.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            // isolate the filename from the path
                            int idx = path.lastIndexOf('/');
                            // A backslash is tried only when the path has no slash, and with
                            // neither the whole path is shown. Example: /data/cache/a.mp3 shows
                            // a.mp3.
                            if (idx < 0) idx = path.lastIndexOf('\\');
                            if (idx >= 0) {
                                displayName = path.substring(idx + 1);
                            } else displayName = path;
                        }
                        // Both byte counts default to zero when their extras are missing and are
                        // cast to int for setProgress. The builder and notification id are the
                        // ones used for startForeground, so notify updates the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download sends no AudioCache broadcast from here, only the status change
            // to CANCELLED in the map.
            if ("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
                if (null != itemKey && itemKey.length() > 0) {
                    if (isCurrentFile || currentMap.contains(itemKey)) {
                        currentMap.setStatus(itemKey, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads of the current file or keys still pending lower the
                        // count, the same rule the DOWNLOADED branch uses.
                        if (isCurrentFile || isPending(itemKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(itemKey);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.ERROR".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
                if (null != itemKey && itemKey.length() > 0) {
                    if (isCurrentFile || currentMap.contains(itemKey)) {
                        currentMap.setStatus(itemKey, CacheItem.CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.ERROR_MESSAGE");
                        // A non-empty message goes in the ERROR_MESSAGE extra of the ERROR
                        // broadcast, with the item key in FILE; otherwise the generic error with an
                        // empty FILE is sent.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILE", itemKey);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();
                        // Releases the pending key and the foreground count exactly as the
                        // CANCELLED branch does.
                        if (isCurrentFile || isPending(itemKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(itemKey);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it is shared by all instances and reachable through getMap and putMap. It is
     * created on the first putMap and never cleared here. ConcurrentHashMap rejects null keys and
     * values, which putMap avoids by checking the name and turning a null map into a removal.
     */
    private static Map<String, AudioCacheMap>cacheMaps;

    /**
     * A null or empty name does nothing. A null map removes the entry, so putMap("a", null) drops
     * the map registered under a.
     */
    public static void putMap(final String fileName, final AudioCacheMap map) {
        if (null != fileName && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(fileName, map);
            else cacheMaps.remove(fileName);
        }
    }

    /**
     * Stores true under notfound_ plus the file name in the private preferences named
     * AudioCacheService. apply() writes the value asynchronously. A null or empty name writes
     * nothing.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (null != fileName && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. LOADED with MERGE_AND_DELETE adopts another file's map as
     * the current one and deletes that file. A plain LOADED for the current file completes the
     * load started by setCurrentFile or loadCache. The other results matter only for the file in
     * loadingFileName, except that a missing merge source is flagged in preferences.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.MERGE_AND_DELETE", false)) {
                        // A merge source equal to the current file is skipped.
                        if (!fileName.equals(currentFileName)) {
                            // make the loaded map the current one, merging the current map into it,
                            // then delete the loaded cache file
                            AudioCacheMap map = getMap(fileName);
                            // Only a map already in the registry under fileName can be adopted;
                            // without one the broadcast has no effect.
                            if (null != map) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = statusListener;
                                // The old current map is merged into the loaded one, which then
                                // becomes current and is registered under the current file name.
                                // The current file thus keeps its name and holds the items of both
                                // maps.
                                if (map != currentMap && null != currentMap)  map.merge(currentMap);
                                currentMap = map;
                                putMap(currentFileName, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File fileToDelete = AudioCacheService.this.getFileStreamPath(fileName);
                                final String pathToDelete = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // The deletion runs in a task whose result listener does
                                    // nothing, so its success or failure does not affect the steps
                                    // after it.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                            // nothing to do
                                        }
                                    });
                                    fileDeleteTask.execute( pathToDelete);
                                }
                                // After the flag is set and the entry is removed, getMap(fileName)
                                // returns null, so a repeated merging LOADED for the same name
                                // does nothing.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && null != cacheMaps) cacheMaps.remove(fileName);
                                // Stamping the change makes the next saveIfChanged write the
                                // merged map to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // the current cache map has been loaded
                        setCurrentFile(fileName, true);
                        // setCurrentFile, called just above, picks up the map registered under
                        // this name and merges the previous current map into it if the two differ.
                        // A pending request for this same file is dropped because the file is now
                        // loaded.
                        if (fileName.equals(pendingFileName)) pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, after which loadCache can start this file again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                // Only the load this service is waiting for is reported; cancellations for other
                // names are ignored.
                if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                // A missing merge source is only flagged in preferences. No error is broadcast and
                // loadingFileName stays unchanged.
                if (intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                // Errors while loading a merge source are ignored; only the load in
                // loadingFileName produces an error broadcast.
                if (!intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.MERGE_AND_DELETE", false) && null != fileName && fileName.equals(loadingFileName)) {
                    // error loading the current map
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra names the file but not
     * the kind of operation.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves currentMap under the given name, which need not be currentFileName. startSaving also
     * registers the map under that name.
     */
    final void saveCache(final String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * Handles AudioCacheSaver results for the save in savingFileName. SAVED, CANCELLED and ERROR
     * each clear savingFileName and then start the load waiting in pendingFileName, if there is
     * one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                // Only SAVED stamps lastSaveTime. After a cancelled or failed save hasChanged
                // stays true, so the next saveIfChanged tries again.
                if (null != fileName && fileName.equals(savingFileName)) {
                    // the current cache map has been saved
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the pending load starts, after which startSaving no longer
                    // skips a save of this file.
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        // load the file that was requested while saving
                        loadCache(pendingFileName);
                        // loadCache already clears pendingFileName when the names match. Clearing
                        // it here as well covers a load that loadCache skipped because the same
                        // file was already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // saving the current cache map has been cancelled
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        // load the file that was requested while saving
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // error saving the current map
                    broadcastError();
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        // load the file that was requested while saving
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE and no message. It is used for failed loads and saves and
     * for download errors that came without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String itemKey, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILE", itemKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for deletions the map reports through mapDeleteListener and for files that deleteItem
     * removes.
     */
    final void broadcastDeleted(String itemKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalmeza.bts.mapofthesoul7.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI", itemKey);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for fileName, a new empty map is created, registered and handed to
     * AudioCacheLoader to fill; the old map is then neither merged nor current, whatever
     * mergeOldMap says. With a registered map, this service's listeners are attached to it, the
     * old current map is merged into it when requested, and it becomes current. In both cases
     * currentFileName is updated after the map.
     */
    final void setCurrentFile(final String fileName, boolean mergeOldMap) {
        AudioCacheMap map = getMap(fileName);
        if (null == map) {
            // the map for the new file doesn't exist yet, create it and load the cache file.
            currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            // The delete listener already came in through the constructor; the status listener has
            // to be set here.
            currentMap.statusListener = statusListener;
            putMap(fileName, currentMap);
            // The loader's LOADED result for this name reaches AudioCacheLoaderReceiver, which
            // calls setCurrentFile again with a map now registered under this name.
            loadCache(fileName);
        }
        else {
            // the map exists for this file, keep it in memory.
            // set the mapDeleteListener and the state listener to the new file's map.
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            // Example: switching from file A to file B with mergeOldMap true merges A's map into
            // B's map. This call leaves A's map registered under A.
            if (mergeOldMap && null != currentMap && map != currentMap) {
                // merge the map we're leaving into the new one
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that finished for a cache file other than the current one. All three results release a
     * pending key the same way; only SAVED also fires the autoplay intent and sends DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.KEY");
                if (null != itemKey && itemKey.length() > 0) {
                    final String path = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.PATH");
                    if (intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is sent in both branches. The pending branch also lowers
                    // foregroundCount, because that download was counted when it started or when
                    // it was first seen.
                    if (isPending(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(itemKey, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(itemKey, path);
                    }
                }
            }

            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.KEY");
                // Cancelled or failed updates send no broadcast; they only release the pending key
                // and lower the foreground count.
                if (null != itemKey && itemKey.length() > 0 && isPending(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.KEY");
                if (null != itemKey && itemKey.length() > 0 && isPending(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registers the map under fileName before starting AudioCacheSaver, because the intent carries
     * only the file name. A save already running for the same name is not started twice. A save
     * for a different name replaces savingFileName, after which the earlier save's result is
     * ignored.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (null != fileName && fileName.length() > 0 && null != map) {
            if (!fileName.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                putMap(fileName, map);
                intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (null != fileName && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Called when the last followed download ends and from onDestroy. An empty currentFileName
     * makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Example: a change stamped at 5000 ms and a save finished at 4000 ms give true. After the
     * next SAVED at 6000 ms it is false until another change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, notification manager, channel and receivers that
        // onStartCommand and the download path rely on.
        super.onCreate();

        // get LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel id audio_cache must match the
        // id getNotificationBuilder uses. Low importance, no badge, lights or vibration, and
        // secret lock screen visibility keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel for the download notification
             NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The instance initializer has already built a map, so a new one is made here only if it
        // is null or the shared AudioCacheMap.EMPTY. The status listener is then attached, which
        // the initializer did not do.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        currentMap.statusListener = statusListener;

        // The null check keeps this instance from registering the same receiver twice.
        if (null == fileDownloaderReceiver) {
            // register a receiver to get informed about the progress of file downloads
            final IntentFilter intentFilter = new IntentFilter("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (null == saverReceiver) {
            // register a receiver to get informed when the cache map is saved
            final IntentFilter intentFilter = new IntentFilter("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resetting the name together with the registration means no save is treated as
            // running when the receiver starts listening.
            savingFileName = "";
        }

        if (null == loaderReceiver) {
            // register a receiver to get informed when the cache map is loaded
            final IntentFilter intentFilter = new IntentFilter("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Likewise, no load is treated as running when the loader receiver starts listening.
            loadingFileName = "";
        }

        if (null == updaterReceiver) {
            // register a receiver to get informed when a cache map has been updated
            final IntentFilter intentFilter = new IntentFilter("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.jalmeza.bts.mapofthesoul7.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the
        // service. START_NOT_STICKY means the system does not recreate the service with a null
        // intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.jalmeza.bts.mapofthesoul7.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.jalmeza.bts.mapofthesoul7.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with no change since the last save skips saving, and
            // without the extra the map is saved every time. A name that is still empty after the
            // fallback makes startSaving do nothing.
            if (!onlyIfChanged || hasChanged()) saveCache(fileName);
        }
        else if (action.equals("com.jalmeza.bts.mapofthesoul7.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0)
                fileName = currentFileName;
            // loadCache ignores an empty name and a file that is already loading.
            loadCache(fileName);
        }
        else if (action.equals("com.jalmeza.bts.mapofthesoul7.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.jalmeza.bts.mapofthesoul7.AudioCache.action.DOWNLOAD")) {
            final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT");
            // Intent form of download, with the same overwrite and autoplay options.
            download(itemKey, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.jalmeza.bts.mapofthesoul7.AudioCache.action.DELETE")) {
            final String itemKey = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
            // The boolean result of deleteItem is dropped here; the outcome reaches listeners only
            // through broadcasts.
            deleteItem(itemKey);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered first, after which results from the helper services no
        // longer reach this instance. savingFileName is cleared before saveIfChanged, so
        // startSaving cannot skip the final save as already running, and that save's result is not
        // received here.
        if (null != fileDownloaderReceiver) {
            //stop receiving broadcasts
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (null != saverReceiver) {
            //stop receiving broadcasts
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (null != loaderReceiver) {
            //stop receiving broadcasts
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (null != updaterReceiver) {
            //stop receiving broadcasts
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached before the map is dropped, so the map no longer calls into this
        // destroyed service.
        if (null != currentMap) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Set the downloaded size and the status of an item in the current cache map.
     * @param itemKey
     * @param size
     * @param status
     */
    public final void setItemStatusAndSize(final String itemKey, int size, CacheItem.CacheStatus status) {
        if (null != currentMap) currentMap.setSizeAndStatus(itemKey, size, status);
    }

    /**
     * Set the status of the item identified by itemKey in the current cache map.
     * @param itemKey
     */
    public final void setItemStatus(final String itemKey, CacheItem.CacheStatus status) {
        if (null != currentMap) currentMap.setStatus(itemKey, status);
    }

    /**
     * Set the size in bytes of the item identified by itemKey in the current cache map.
     * @param itemKey
     * @param size
     */
    public final void setItemSize(final String itemKey, int size) {
        if (null != currentMap) currentMap.setSize(itemKey, size);
    }

    /**
     * Like the other item setters, this does nothing once onDestroy has set currentMap to null.
     */
    public final void markItemSaved(final String itemKey, final boolean saved) {
        if (null != currentMap) currentMap.setSaved(itemKey, saved);
    }

    public final String getItemName(final String itemKey) {
        // Returns an empty string when there is no current map.
        if (null != currentMap) return currentMap.getName(itemKey);
        return "";
    }

    /** Start downloading an item. */
    public final boolean downloadItem(final String itemKey) {
        // Same as download without overwrite and without autoplay.
        return download(itemKey, false, false, null);
    }

    /**
     * Start downloading an item unless its download is already pending.
     * If overwrite is false and the item is already cached, its status is set to READY and the
     * broadcast ALREADY_IN_CACHE is sent.
     * Otherwise, the status of the item is set to QUEUED and the download is started.
     * @param itemKey the uri of the file to download
     * @param overwrite true to download even if the item is cached already
     * @return true if the download is pending, the item is cached already or a download has been
     * started, false if it is impossible to download (e.g. not connected).
     */
    public final boolean download(final String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, with the map and the foreground count
        // unchanged, so asking twice starts one download.
        if (isPending(itemKey)) return true;
        if (null != currentMap && null != itemKey && itemKey.length() > 0) {
            if (!overwrite) {
                // if the file was already downloaded, check if we can skip its downloading
                if (currentMap.isCached(itemKey)) {
                    final String path = currentMap.getPath(itemKey);
                    // Example: a cached item whose file was deleted from storage fails this check,
                    // falls through and is downloaded again.
                    if (new File(path).exists()) {
                        currentMap.setStatus(itemKey, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(itemKey, path);
                        return true;
                    }
                }
            }
            // start downloading
            if (ConnectivityChecker.isConnected()) {
                // The notification is shown and counted only for a download that starts, as only
                // its end lowers the count again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // QUEUED is set only after the foreground notification is shown. Without a
                // connection nothing in the map changes and download returns false.
                currentMap.setStatus(itemKey, CacheItem.CacheStatus.QUEUED);
                // get the cache directory and make sure it exists
                final String folderName = currentMap.getDirectory();
                final File folder = new File(folderName);
                // mkdirs also returns false when the directory already exists, so its result is
                // not checked.
                folder.mkdirs();
                // get a local file name for the file from the map
                final String dstPath = currentMap.newLocalPath(itemKey);
                // The new path is stored in the map, and the path sent to the downloader is read
                // back from the map, so the downloader writes where the map will look.
                currentMap.setLocalPath(itemKey, dstPath);
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                // download the original file
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI", itemKey);
                // save to the local file System
                final String localFileName = currentMap.getPath(itemKey);
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH", localFileName);
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", autoplay);
                // the current cache file name, so the result can be routed to the cache map it belongs to
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false, whatever overwrite argument this
                // method was given.
                downloaderIntent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.jalmeza.bts.mapofthesoul7.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Marked pending after the request is sent. The downloader's DOWNLOADING broadcast
                // arrives later through the broadcast manager, finds the key pending and does not
                // count it a second time.
                addPending(itemKey);
                return true;
            }
        }
        return false;
    }

    private void addPending(final String itemKey) {
        // ArraySet ignores a key that is already present.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(itemKey);
    }

    /**
     * The channel id matches the one created in onCreate. Ongoing keeps the notification from
     * being swiped away, and alert-once keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Needs a current map, a non-empty key, a connection and a cached item, and returns false
     * otherwise. It returns true once the item is cached, before the asynchronous deletion ends;
     * the outcome arrives later as DELETED or as an ERROR with a message.
     */
    public final boolean deleteItem(final String itemKey) {
        if (null != currentMap && null != itemKey && itemKey.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                // delete item
                if (currentMap.isCached(itemKey)) {
                    final String path = currentMap.getPath(itemKey);
                    // A cached item with an empty path still returns true below, with the item
                    // left unchanged.
                    if (null != path && path.length() > 0) {
                        // find out if the file exists on permanent storage
                        if (new File(path).exists()) {
                            // the file exists, delete it
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    // The saved flag is cleared before the status changes, the
                                    // same order the download path uses.
                                    if (success) {
                                        // mark it as not saved
                                        currentMap.setSaved(itemKey, false);
                                        // set status to ready
                                        currentMap.setStatus(itemKey, CacheItem.CacheStatus.READY);
                                        // and notify the listeners that it is deleted
                                        broadcastDeleted(itemKey, path);
                                    }
                                    else broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            fileDeleteTask.execute(path);
                        }
                        else {
                            // the file doesn't exist, mark it as not saved
                            currentMap.setSaved(itemKey, false);
                            // set status to ready
                            currentMap.setStatus(itemKey, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(final String itemKey) {
        // Returns CacheItem.empty() rather than null when there is no current map.
        if (null != currentMap) return currentMap.getItem(itemKey);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(final String itemKey) {
        // Uses contains, so it is true for any key present in the map; isCached is a separate
        // test.
        if (null != currentMap) return currentMap.contains(itemKey);
        return false;
    }

    public final boolean isCached(final String itemKey) {
        if (null != currentMap) return currentMap.isCached(itemKey);
        return false;
    }

    public final String getFilePath(final String itemKey) {
        // Returns an empty string when there is no current map, as getCacheDirectory does.
        if (null != currentMap) return currentMap.getPath(itemKey);
        return "";
    }

    public final String getCacheDirectory() {
        if (null != currentMap) return currentMap.getDirectory();
        return "";
    }

    final boolean isPending(final String itemKey) {
        // False while the set is null, which is also its state after the last key has been
        // removed.
        return null != pendingDownloads && null != itemKey && pendingDownloads.contains(itemKey);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that file is already loading; a null or empty
     * name does nothing. The result comes back to AudioCacheLoaderReceiver, which clears
     * loadingFileName. A queued pendingFileName for the same file is dropped because this load
     * covers it.
     */
    final void loadCache(final String fileName) {
        if (null != fileName && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }
}
