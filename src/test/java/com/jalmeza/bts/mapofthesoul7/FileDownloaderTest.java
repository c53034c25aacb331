/*
 * Drives AudioCacheService through a test host that queues service starts, runs them one at a time
 * with runNext, and serves bytes at local URLs. The host records the broadcasts whose actions are
 * passed to its constructor. The tests cover three cases: two downloads into the cache followed by
 * saving the cache map, rejection of a wrong content type or a failed request, and skipping the
 * fetch for an item already cached with its file present.
 */
package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.jalmeza.bts.mapofthesoul7.";
    /**
     * Only these five actions are recorded in host.broadcasts, so they are the only ones the tests
     * can await or search.
     */
    private final AndroidHost host = new AndroidHost(PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ERROR",
            PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.SAVED",
            PREFIX + "FileDownloader.broadcast.PROGRESS");

    @After
    public void tearDown() {
        // Releases the host after every test.
        host.close();
    }

    private AudioCacheService start() throws Exception {
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.START"));
        // The start intent is only queued, and runNext runs it and hands back the service instance
        // the tests then call directly.
        return host.runNext();
    }

    private void download(String url, PendingIntent autoplayIntent) {
        // The AUTOPLAY flag is true exactly when an autoplay intent is passed, so the two extras
        // always agree.
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", null != autoplayIntent)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent));
    }

    /** The service's DOWNLOADED broadcast of the item, waited for. */
    private Intent downloaded(String url) throws InterruptedException {
        // Both downloads send DOWNLOADED and their order is not fixed, so the match also requires
        // this item's URL in FROM_URI.
        final Predicate<Intent> match = intent -> intent.getAction().endsWith("AudioCache.broadcast.DOWNLOADED")
                && url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        host.await(() -> host.broadcasts.stream().anyMatch(match));
        // The wait above guarantees a match, so get() cannot fail here.
        return host.broadcasts.stream().filter(match).findFirst().get();
    }

    @Test
    public void downloadsItemsIntoTheCacheAndSavesTheMap() throws Exception {
        final byte[] first = "first song".getBytes("UTF-8");
        // At 100000 bytes this item is large enough to report progress, which the check on
        // TOTAL_BYTES below relies on.
        final byte[] second = new byte[100000];
        final String firstUrl = host.serve("/first.mp3", "audio/mpeg", first);
        final String secondUrl = host.serve("/second.mp3", "audio/mpeg", second);
        final AudioCacheService service = start();
        // downloads.cache has not been written yet, so loading it ends in the ERROR broadcast
        // awaited below before any download is queued.
        service.setCurrentFile("downloads.cache", true);
        host.runNext();
        host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR");
        // This immutable broadcast intent is expected to be sent once the first item finishes, and
        // it is checked as the first broadcast the application sent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(firstUrl, autoplay);
        download(secondUrl, null);
        // Each runNext processes one queued start; four are needed before both items are
        // downloaded.
        host.runNext();
        host.runNext();
        host.runNext();
        host.runNext();

        final String firstPath = downloaded(firstUrl).getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(first, Files.readAllBytes(new File(firstPath).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(downloaded(secondUrl).getStringExtra(PREFIX + "extra.TO_PATH")).toPath()));
        assertTrue(service.isCached(firstUrl));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(secondUrl).status);
        assertEquals(firstPath, service.getFilePath(firstUrl));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(host.broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith("PROGRESS")
                && second.length == intent.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0)));

        // the last download to end saves the map
        host.runNext();
        assertEquals("downloads.cache", host.awaitBroadcast(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Reads the written file into a fresh map to show that both URLs were persisted.
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(host.app.getFileStreamPath("downloads.cache"));
        assertTrue(saved.isCached(firstUrl) && saved.isCached(secondUrl));
    }

    @Test
    public void unacceptableTypeOrFailedRequestGivesError() throws Exception {
        // The path ends in .mp3, but the HTML content type alone is expected to cause the
        // rejection, and the error names that type.
        final String pageUrl = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        final AudioCacheService service = start();
        download(pageUrl, null);
        host.runNext();
        host.runNext();
        assertTrue(host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(pageUrl).status);
        assertFalse(new File(service.getFilePath(pageUrl)).exists());

        // Clearing stops the next awaitBroadcast from matching the first error.
        host.broadcasts.clear();
        // An unserved path on the same server yields a 404 response.
        final String missingUrl = pageUrl.replace("/page.mp3", "/missing.mp3");
        download(missingUrl, null);
        host.runNext();
        host.runNext();
        assertTrue(host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getFilePath(missingUrl)).exists());
        assertFalse(service.isCached(missingUrl));
    }

    @Test
    public void cachedItemWithItsFileIsNotFetchedAgain() throws Exception {
        final String url = host.serve("/kept.mp3", "audio/mpeg", new byte[10]);
        final AudioCacheService service = start();
        // An empty file in the cache directory is enough, since the test only needs the file to
        // exist.
        final File file = new File(service.getCacheDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.currentMap.setLocalPath(url, file.getPath());
        service.markItemSaved(url, true);
        download(url, null);
        host.runNext();
        assertEquals(file.getPath(), host.awaitBroadcast(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        // No further service start is queued, the server saw zero requests, and no foreground
        // notification was posted.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(0, host.requests.get());
        // no download runs, so no ongoing notification is left behind
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
