/*
 * Runs download requests one at a time on the IntentService worker. Each request copies FROM_URI
 * over HTTP to TO_PATH. Every step goes out as a local broadcast through broadcastIntent, which
 * echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A request first sends
 * DOWNLOADING, then PROGRESS at most every 250 ms while bytes arrive, and ends with ERROR,
 * CANCELLED or DOWNLOADED. onDestroy sets the shared cancel flag, which the copy loop checks
 * before each read.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time, in the order asked, and reports each step through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Least time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * Set from onDestroy on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;
        final String fromUri = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH");
        final File file = new File(toPath);
        // DOWNLOADING is sent before any check, and each exit below sends one closing broadcast:
        // ERROR, CANCELLED or DOWNLOADED.
        send(broadcastIntent("DOWNLOADING", intent));
        // An existing file is an error unless the request sets OVERWRITE, which defaults to false.
        if (file.exists() && !intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.ACCEPT_HEADER");
            if (null != accept) connection.setRequestProperty("Accept", accept);
            final int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; a 404 gives a message such as "HTTP 404
            // Not Found". The early returns still pass through finally, so the connection is
            // disconnected.
            if (responseCode < 200 || responseCode > 299) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jalmeza.bts.mapofthesoul7.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased. Example: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries must be lower case and carry no
            // parameters to match.
            if (null != contentType && null != unacceptable && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES of 0 means
            // unknown.
            final long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long nextProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                // The cancel flag is checked before each read, so a cancel stops the copy within
                // one read of up to 16384 bytes.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    final long now = System.currentTimeMillis();
                    // Example: chunks at 0, 100 and 260 ms send PROGRESS at 0 and 260 only; the
                    // last chunk may send none, and DOWNLOADED follows anyway.
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                        send(broadcastIntent("PROGRESS", intent)
                                .putExtra("com.jalmeza.bts.mapofthesoul7.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.jalmeza.bts.mapofthesoul7.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // A cancelled copy deletes the partial file before reporting.
            if (cancelled) {
                file.delete();
                send(broadcastIntent("CANCELLED", intent));
            } else {
                // DOWNLOADED passes on the request's AUTOPLAY, false when absent, and
                // AUTOPLAY_INTENT for the receiver.
                send(broadcastIntent("DOWNLOADED", intent)
                        .putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", intent.getBooleanExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY", false))
                        .putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.jalmeza.bts.mapofthesoul7.extra.AUTOPLAY_INTENT")));
            }
        } catch (IOException e) {
            // Any IOException, from the URL to the last write, deletes whatever is at TO_PATH and
            // reports the exception text.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (null != connection) connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        send(broadcastIntent("ERROR", request).putExtra("com.jalmeza.bts.mapofthesoul7.extra.ERROR_MESSAGE", message));
    }

    /**
     * A broadcast of the action with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent broadcastIntent(String action, Intent request) {
        // The action suffix is one of DOWNLOADING, PROGRESS, ERROR, CANCELLED or DOWNLOADED.
        final Intent intent = new Intent("com.jalmeza.bts.mapofthesoul7.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI", request.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.FROM_URI"));
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH", request.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.TO_PATH"));
        intent.putExtra("com.jalmeza.bts.mapofthesoul7.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.jalmeza.bts.mapofthesoul7.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
