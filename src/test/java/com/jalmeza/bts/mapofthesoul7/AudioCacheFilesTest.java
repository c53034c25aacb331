/*
 * Tests how the audio cache is saved to named files, loaded back, merged and deleted through
 * AudioCacheService and AudioCacheLoader. Each test sends an action intent, uses
 * AndroidHost.runNext to run the services the code starts in turn, and waits for the matching
 * local broadcast. It then checks the running service's items, the files in the app's private
 * storage, and shared preferences. tearDown closes the host, so no service or server outlives its
 * test.
 */
package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Every action, extra and broadcast name used here is this package name followed by a suffix.
     */
    private static final String PREFIX = "com.jalmeza.bts.mapofthesoul7.";
    private final AndroidHost host = new AndroidHost(PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED",
            PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.DOWNLOADED");

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The FILENAME extra may be null. The method returns the instance that runNext started for the
     * intent.
     */
    private AudioCacheService start(String action, String fileName) throws Exception {
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra.FILENAME", fileName));
        return host.runNext();
    }

    @Test
    public void savedCacheIsLoadedBackWithTheHeldMapMergedIn() throws Exception {
        final AudioCacheService service = start("START", null);
        service.setItemSize("http://example.org/1.mp3", 1);
        service.markItemSaved("http://example.org/2.mp3", true);
        start("SAVE_CACHE", "saved.cache");
        // The save step starts one more service, which must run before the SAVED broadcast can
        // arrive.
        host.runNext();
        assertEquals("saved.cache", host.awaitBroadcast(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Closing here stops the first service, so it doesn't receive the second host's
        // broadcasts.
        host.close();

        // a fresh service of a new process
        final AndroidHost fresh = new AndroidHost(PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "AudioCache.broadcast.SAVED");
        // Clears whatever AudioCacheService holds under this name, so the later load has to read
        // the file that was just saved.
        AudioCacheService.putMap("saved.cache", null);
        fresh.app.startService(new Intent(fresh.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.START"));
        final AudioCacheService loading = fresh.runNext();
        loading.setCurrentFile("saved.cache", true);
        // Set while the load is still pending; the isDownloaded check below shows that this item
        // survives the merge with the loaded items.
        loading.setItemStatus("http://example.org/3.mp3", CacheItem.CacheStatus.QUEUED);
        fresh.runNext();
        assertEquals("saved.cache", fresh.awaitBroadcast(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Items 1 and 2 exist only in the saved file, so these checks prove that its size and
        // saved flag were read back.
        assertEquals(1, loading.getItem("http://example.org/1.mp3").size);
        assertTrue(loading.isCached("http://example.org/2.mp3"));
        assertTrue(loading.isDownloaded("http://example.org/3.mp3"));
        // without FILENAME, the current file is saved
        fresh.app.startService(new Intent(fresh.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.SAVE_CACHE"));
        // The first runNext handles SAVE_CACHE and the second runs the saving service that it
        // starts.
        fresh.runNext();
        fresh.runNext();
        assertEquals("saved.cache", fresh.awaitBroadcast(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        fresh.close();
    }

    @Test
    public void loadingAMissingFileGivesError() throws Exception {
        // Nothing named missing.cache was ever written, so the loader has no file to read.
        start("LOAD_CACHE", "missing.cache");
        host.runNext();
        host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR");
        // A failed load reports ERROR alone and never LOADED.
        assertNull(host.find(PREFIX + "AudioCache.broadcast.LOADED"));
    }

    @Test
    public void oldFileIsMergedIntoTheCurrentMapAndDeleted() throws Exception {
        final File oldFile = host.app.getFileStreamPath("old.cache");
        // A map with a capacity of 10 items, written straight into the app's file storage, where
        // the loader looks files up by name.
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setSaved("http://example.org/old.mp3", true);
        old.write(oldFile);
        final AudioCacheService service = start("START", null);
        service.setItemStatus("http://example.org/new.mp3", CacheItem.CacheStatus.READY);
        // The loader is started directly rather than through the service, asking it to merge the
        // old file into the current map and then delete it.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        host.runNext();
        assertEquals("old.cache", host.awaitBroadcast(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached("http://example.org/old.mp3"));
        assertTrue(service.isDownloaded("http://example.org/new.mp3"));
        // The file is removed after the LOADED broadcast may already have been sent, so the test
        // waits for it to go.
        host.await(() -> !oldFile.exists());
        assertNull(AudioCacheService.getMap("old.cache"));
        // The loader records the merged file under the key notfound_ followed by its name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));

        // a missing old file is only marked not found
        host.broadcasts.clear();
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "gone.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        host.runNext();
        host.await(() -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone.cache", false));
        // A missing old file sends no broadcast at all, not even ERROR, which this host records.
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedInThatFile() throws Exception {
        // Ten zero bytes served as MP3 audio, enough for a real download to complete.
        final String url = host.serve("/other.mp3", "audio/mpeg", new byte[10]);
        final AudioCacheService service = start("START", null);
        service.setCurrentFile("first.cache", true);
        host.runNext();
        // first.cache doesn't exist yet, so this load fails; the file is only created when the
        // download below finishes.
        host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR");
        // The test later checks that this broadcast was sent once the download completed.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url, false, true, autoplay));
        // The current file changes while the download is under way, yet the finished item must be
        // written to first.cache, the file that was current when the download started.
        service.setCurrentFile("second.cache", true);
        host.runNext();
        host.runNext();
        // Two other started services run first; the third is the AudioCacheUpdater that writes the
        // result.
        final AudioCacheUpdater updater = host.runNext();
        final String path = host.awaitBroadcast(PREFIX + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        final AudioCacheMap first = new AudioCacheMap(10, null);
        // The updater's getFileStreamPath resolves to the same app file storage that the service
        // uses.
        first.read(updater.getFileStreamPath("first.cache"));
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(url).status);
        assertEquals(path, first.getPath(url));
        // The current map, now second.cache, never receives the item.
        assertFalse(service.isDownloaded(url));
        // The autoplay PendingIntent was the first broadcast sent in this test.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }
}
