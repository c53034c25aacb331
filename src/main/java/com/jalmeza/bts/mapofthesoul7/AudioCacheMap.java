/*
 * Keeps cache items by key in an access-ordered LinkedHashMap, so every get or put moves an entry
 * to the newest end and iteration runs least recently used first. Adding past capacity drops the
 * eldest entry and, if it was saved, deletes its file on a background task that reports to the
 * delete listener. Setters create missing items through item(), and setStatus also tells the
 * status listener. write and read keep the folder and items as JSON in iteration order, so a map
 * read back keeps its eviction order. Public methods lock on the map itself.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by key (the item's URI), least recently used first. Past its capacity, the least
 * recently used item is dropped and its saved file deleted.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String itemKey, String path, boolean success);
    }

    /**
     * With capacity 0 every item added is dropped at once, so this map stays empty; unsaved items
     * are dropped without any file delete.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are copied to a local when an event fires, so setting them from another
     * thread takes effect at the next event.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteResultListener deleteListener;
    private final int capacity;
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.jalmeza.bts.mapofthesoul7/cache/audio").getAbsolutePath();
    /**
     * The true argument makes the map access-ordered. removeEldestEntry runs after each put of a
     * new key, with the map lock already held, because every caller that puts is synchronized.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 2, adding a third key evicts whichever of the first two was
            // touched least recently.
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Only a saved item with a non-empty path has a file to delete. The listener is read when the
     * task finishes on the main thread, and gets the key, the path and whether File.delete
     * succeeded.
     */
    private void deleteFile(final String itemKey, CacheItem item) {
        final String path = item.path;
        if (item.saved && null != path && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                @Override
                public void onFileDeleted(boolean success) {
                    final DeleteResultListener listener = deleteListener;
                    if (null != listener) listener.onDeleteResult(itemKey, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The item of the key, added when missing.
     */
    private CacheItem item(String itemKey) {
        // This get counts as use and moves the key to the newest end.
        CacheItem item = items.get(itemKey);
        if (null == item) {
            item = new CacheItem();
            item.name = getName(itemKey);
            // A new key goes in at the newest end and may evict the eldest item.
            items.put(itemKey, item);
        }
        return item;
    }

    /**
     * containsKey leaves the access order alone, unlike the getters below.
     */
    public synchronized boolean contains(String itemKey) {
        return items.containsKey(itemKey);
    }

    public synchronized boolean isCached(String itemKey) {
        final CacheItem item = items.get(itemKey);
        return null != item && item.saved;
    }

    /**
     * An unknown key gives a fresh empty item and adds nothing; a known key moves to the newest
     * end.
     */
    public synchronized CacheItem getItem(String itemKey) {
        final CacheItem item = items.get(itemKey);
        return null != item ? item : CacheItem.empty();
    }

    public String getName(String itemKey) {
        // A null key, or one with no path segment, gives an empty name.
        final String name = null != itemKey ? Uri.parse(itemKey).getLastPathSegment() : null;
        return null != name ? name : "";
    }

    public synchronized String getPath(String itemKey) {
        return getItem(itemKey).path;
    }

    public synchronized void setLocalPath(String itemKey, String path) {
        item(itemKey).path = path;
    }

    public void setStatus(String itemKey, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(itemKey).status = status;
        }
        // The listener is called after the lock is released, so it can call back into this map
        // without holding its monitor.
        final AudioCacheManager.StatusListener listener = statusListener;
        if (null != listener) listener.onStatusChanged(itemKey, status);
    }

    public synchronized void setSaved(String itemKey, boolean saved) {
        item(itemKey).saved = saved;
    }

    public synchronized void setSize(String itemKey, int size) {
        item(itemKey).size = size;
    }

    /**
     * The two steps take the lock separately, so another thread can act on the item between them.
     */
    public void setSizeAndStatus(String itemKey, int size, CacheItem.CacheStatus status) {
        setSize(itemKey, size);
        setStatus(itemKey, status);
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder, named after the key's last path segment, that no file holds yet.
     */
    public synchronized String newLocalPath(String itemKey) {
        final String name = getName(itemKey);
        File file = new File(directory, name);
        // Example: if track.mp3 exists in the folder, 1_track.mp3 is tried, then 2_track.mp3,
        // until a name is free; no file is created here.
        for (int i = 1; file.exists(); i++) file = new File(directory, i + "_" + name);
        return file.getAbsolutePath();
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock first, then added under this one, so
        // the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Existing keys keep their own item. Added entries share their CacheItem objects
                // with the other map, go in at the newest end in the other map's order, and may
                // evict older items.
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the folder and the items, least recently used first, as JSON.
     */
    synchronized void write(File file) throws IOException {
        try {
            final JSONArray array = new JSONArray();
            // Iterating an access-ordered map does not reorder it, so items are written least
            // recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("name", item.name).put("path", item.path)
                        .put("size", item.size).put("saved", item.saved).put("status", item.status.name()));
            }
            final String json = new JSONObject().put("directory", directory).put("items", array).toString();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so callers deal only with IOException.
            throw new IOException(e);
        }
    }

    /**
     * Reads what write wrote into this map; a missing file throws FileNotFoundException.
     */
    synchronized void read(File file) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            // The whole file is read into memory before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try {
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The stored folder replaces the default one.
            directory = json.getString("directory");
            final JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.name = object.getString("name");
                item.path = object.getString("path");
                item.size = object.getLong("size");
                item.saved = object.getBoolean("saved");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                // Items are put in file order, so the first one written is the eldest again. A key
                // already present is overwritten and moved to the newest end, and going past
                // capacity evicts as usual.
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException, which is
            // reported like bad JSON; items put before the failure stay in the map.
            throw new IOException(e);
        }
    }
}
