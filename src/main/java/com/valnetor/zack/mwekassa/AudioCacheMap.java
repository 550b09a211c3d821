package com.valnetor.zack.mwekassa;

import android.app.ActivityThread;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio items, keyed by URL, and the folder their files are stored in. Past its size,
 * the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told of each file deleted for a dropped item: fromPath is the item's URL, toPath its file.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromPath, String toPath, boolean success);
    }

    /**
     * The cache of a service that has none; it keeps no item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private and set from outside. setStatus tells it of every status change while
     * holding the map's lock.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private String directory;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A maxSize of 0 keeps nothing: each new item is dropped right after it is added, as happens
     * to EMPTY's items.
     */
    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Kept in access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new URL. With maxSize 2, adding a third URL drops the
                // one least recently read or written and deletes its file.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of a dropped item off the main thread and reports the result.
     */
    private void deleteFile(final CacheItem item) {
        // Called under the map's lock. The path is built from this map's folder, which read may
        // have taken from the cache file.
        final String filePath = getFilePath(item);
        // An item with no file name, or whose file is already gone, is dropped without a report.
        if (filePath.length() <= 0 || !new File(filePath).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean success) {
                // The listener field is read when the result arrives on the main thread, not when
                // the delete starts.
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(item.url, filePath, success);
                }
            }
        }).execute(filePath);
    }

    /**
     * Returns the item of the URL, creating it when the URL is not tracked yet.
     */
    private CacheItem track(String url) {
        // Callers hold the lock. Adding an item may drop another one, so any setter can end up
        // deleting a file.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setPosition(String url, int position) {
        track(url).position = position;
    }

    public synchronized void setPositionAndStatus(String url, int position, CacheItem.Status status) {
        track(url).position = position;
        setStatus(url, status);
    }

    /**
     * Every status change is reported to the status listener.
     */
    public synchronized void setStatus(String url, CacheItem.Status status) {
        // The listener runs while this lock is held.
        track(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setCached(String url, boolean cached) {
        track(url).cached = cached;
    }

    public synchronized void setFileName(String url, String fileName) {
        track(url).fileName = fileName;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * Reads count as use and move the item to the most recent end. A tracked URL gets its live
     * item. An untracked URL gets a new empty item on each call, so changes to it are not kept.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * The item's file in the cache's folder, or "" when it has no file name.
     */
    public synchronized String getFilePath(String url) {
        return getFilePath(getItem(url));
    }

    private String getFilePath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * The folder downloads land in: audio_cache in the app's files folder. The map has no Context,
     * so it asks the process for its application.
     */
    public synchronized String getDirectory() {
        // Computed once, unless read has already set it from a cache file.
        if (directory == null) {
            directory = new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
        }
        return directory;
    }

    /**
     * A file name for the URL that no other item uses, taken from the URL's last path segment and
     * keeping its extension: ".../song.mp3" gives "song.mp3", then "song_1.mp3" and so on.
     */
    public synchronized String createFileName(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        String base = dot >= 0 ? name.substring(0, dot) : name;
        // A URL that ends in "/" gives "audio", and a name like ".ogg" gives "audio.ogg".
        if (base.length() == 0) {
            base = "audio";
        }
        String fileName = base + extension;
        // Only the names of other tracked URLs count, not the files in the folder. The URL's own
        // item may keep its current name.
        for (int n = 1; isFileNameUsed(fileName, url); n++) {
            fileName = base + "_" + n + extension;
        }
        return fileName;
    }

    private boolean isFileNameUsed(String fileName, String url) {
        for (CacheItem item : items.values()) {
            if (!item.url.equals(url) && item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the items of the other cache that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, which is released before this lock is taken,
        // so the two locks are never held together.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.url)) {
                    // The same CacheItem objects end up in both maps. URLs this map already has
                    // keep its own items. Once past its size, adding drops this map's least
                    // recently used items and deletes their files.
                    items.put(item.url, item);
                }
            }
        }
    }

    /**
     * Writes the cache to the app's private file of that name, as JSON: its folder and its items,
     * least recently used first.
     */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating does not change the access order. The file therefore lists items least
            // recently used first, and read adds them back in that order.
            for (CacheItem item : items.values()) {
                // The status is stored by constant name. read fails with IOException on a name
                // that no constant has.
                array.put(new JSONObject()
                        .put("url", item.url)
                        .put("fileName", item.fileName)
                        .put("position", item.position)
                        .put("status", item.status.name())
                        .put("cached", item.cached));
            }
            JSONObject json = new JSONObject().put("directory", getDirectory()).put("items", array);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a cache written by write, with room for maxSize items. Throws FileNotFoundException
     * when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException {
        // Built with no delete listener. If the file holds more items than maxSize, the earliest
        // ones are dropped as they are added, and their files are deleted.
        AudioCacheMap cache = new AudioCacheMap(maxSize, null);
        try (InputStream in = context.openFileInput(filename)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Set before the items, so any file deleted while reading is looked for in the stored
            // folder.
            cache.directory = json.getString("directory");
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject o = array.getJSONObject(n);
                // A URL listed twice keeps the fields of its last entry.
                CacheItem item = cache.track(o.getString("url"));
                item.fileName = o.getString("fileName");
                item.position = o.getInt("position");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.cached = o.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key, a wrong type or an unknown status name all surface as IOException.
            // FileNotFoundException from openFileInput passes through unwrapped.
            throw new IOException(e);
        }
        return cache;
    }
}
