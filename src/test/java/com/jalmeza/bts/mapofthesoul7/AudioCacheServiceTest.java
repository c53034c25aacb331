/*
 * Tests AudioCacheService's bookkeeping for single items: start-up, deleting cached files, the
 * bound interface, eviction when a map is full, and the checks made before a download. Each test
 * starts the service with START through AndroidHost and then either calls its methods directly or
 * sends further intents. Results are read from broadcasts recorded by the host, from the service's
 * item state and from files on disk. cachedFile backs an item with a real one-byte file, so that
 * deletion and eviction have something to remove.
 */
package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.jalmeza.bts.mapofthesoul7.";
    private final AndroidHost host = new AndroidHost(PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.ERROR",
            PREFIX + "AudioCache.broadcast.STATUS_CHANGE", PREFIX + "AudioCache.broadcast.DOWNLOADING");

    @After
    public void tearDown() {
        host.close();
    }

    private AudioCacheService start(String action) throws Exception {
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action));
        return host.runNext();
    }

    /** A cached item of the current map whose file holds a byte. */
    private File cachedFile(AudioCacheService service, String itemKey) throws IOException {
        // newLocalPath gives the path where the map would store the item; its parent folders may
        // not exist yet, so they are created first.
        final File file = new File(service.currentMap.newLocalPath(itemKey));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Setting the path and then marking the item saved makes it count as cached, the state
        // that delete and eviction act on.
        service.currentMap.setLocalPath(itemKey, file.getPath());
        service.markItemSaved(itemKey, true);
        return file;
    }

    @Test
    public void startMakesTheChannelAndListensToTheDownloader() throws Exception {
        start("START");
        // START must have created the notification channel with id audio_cache.
        assertNotNull(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));
        // The default category is added because the service's receiver only hears intents that
        // carry it. The service must relay FileDownloader's DOWNLOADING as its own broadcast with
        // the same FROM_URI.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FROM_URI", "http://example.org/a.mp3")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", ""));
        assertEquals("http://example.org/a.mp3", host.awaitBroadcast(PREFIX + "AudioCache.broadcast.DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() throws Exception {
        final AudioCacheService service = start("START");
        final File file = cachedFile(service, "http://example.org/delete.mp3");
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.DELETE")
                .putExtra(PREFIX + "extra.FROM_URI", "http://example.org/delete.mp3"));
        host.runNext();
        assertEquals(file.getPath(), host.awaitBroadcast(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://example.org/delete.mp3"));
        // After a delete, the item stays in the map with status READY but no longer counts as
        // cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://example.org/delete.mp3").status);

        // a folder that holds a file can't be deleted
        final File folder = cachedFile(service, "http://example.org/folder");
        // The file is replaced with a folder that holds another folder, so File.delete returns
        // false for it.
        folder.delete();
        new File(folder, "inside").mkdirs();
        // deleteItem still returns true here; the failure is reported only through the ERROR
        // broadcast, whose message names the path.
        assertTrue(service.deleteItem("http://example.org/folder"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached("http://example.org/folder"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundClientQueriesAndUpdatesItems() throws Exception {
        final AudioCacheService service = start("START");
        // onBind hands out a LocalBinder whose getService returns the very instance that is
        // running.
        final AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertSame(service, bound);
        // The key has a path and a query string; getItemName reduces it to song.mp3.
        final String itemKey = "http://example.org/music/song.mp3?v=1";
        assertFalse(bound.isDownloaded(itemKey));
        // Each status change is broadcast with the item key as FILE and the status name as STATUS.
        bound.setItemStatusAndSize(itemKey, 1234, CacheItem.CacheStatus.DOWNLOADING);
        final Intent statusChange = host.awaitBroadcast(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(itemKey, statusChange.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("DOWNLOADING", statusChange.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(1234, bound.getItem(itemKey).size);
        // A DOWNLOADING item counts as downloaded but not as cached until it is marked saved.
        assertTrue(bound.isDownloaded(itemKey));
        assertFalse(bound.isCached(itemKey));
        bound.markItemSaved(itemKey, true);
        assertTrue(bound.isCached(itemKey));
        assertEquals("song.mp3", bound.getItemName(itemKey));
        assertTrue(bound.getCacheDirectory().endsWith("/Android/data/com.jalmeza.bts.mapofthesoul7/cache/audio"));
        // a cached item whose file is gone is downloaded again, to a path in the cache folder
        assertTrue(bound.downloadItem(itemKey));
        final Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The target path is the cache folder plus the item name, and getFilePath reports the same
        // path.
        assertEquals(new File(bound.getCacheDirectory(), "song.mp3").getPath(), download.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(bound.getFilePath(itemKey), download.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.QUEUED, bound.getItem(itemKey).status);
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsedItem() throws Exception {
        final AudioCacheService service = start("START");
        // A map that holds two items, installed under small.cache and then made current.
        AudioCacheService.putMap("small.cache", new AudioCacheMap(2, null));
        service.setCurrentFile("small.cache", false);
        final File oldest = cachedFile(service, "http://example.org/1.mp3");
        final File used = cachedFile(service, "http://example.org/2.mp3");
        // Reading item 1 makes it the most recently used, so the order goes from 1,2 to 2,1 and
        // adding item 3 evicts item 2.
        service.getItem("http://example.org/1.mp3");
        service.setItemStatus("http://example.org/3.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(used.getPath(), host.awaitBroadcast(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(used.exists());
        assertTrue(oldest.exists());
        assertFalse(service.isDownloaded("http://example.org/2.mp3"));

        // a file that can't be deleted is reported
        oldest.delete();
        new File(oldest, "inside").mkdirs();
        service.setItemStatus("http://example.org/4.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals("http://example.org/1.mp3", host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void downloadIsRefusedForAnEmptyKeyOrWithoutConnection() throws Exception {
        final AudioCacheService service = start("START");
        // An empty key is refused before the network is checked.
        assertFalse(service.download("", false, false, null));
        final ConnectivityManager connectivityManager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // With no active network, the system CONNECTIVITY_ACTION broadcast makes
        // ConnectivityChecker report offline; the receiver runs on the looper, so the test waits
        // for it.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await(() -> !ConnectivityChecker.isConnected());
        assertFalse(service.download("http://example.org/offline.mp3", false, false, null));
        // Restores the network saved earlier, so the last download is accepted.
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await(ConnectivityChecker::isConnected);
        assertTrue(service.download("http://example.org/online.mp3", false, false, null));
    }
}
