package com.melrolio.DrDavidJeremiahMessages;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by audio url, least recently used first. Beyond its capacity the oldest
 * entry is dropped and its downloaded file deleted. Its methods are synchronized: the service's
 * main thread and the saver and updater threads use one map.
 */
public class AudioCacheMap {
    /**
     * Capacity 0 drops each entry right after it is put (size 1 > 0), so EMPTY holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    StatusCallback statusCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    interface DeleteCallback {
        void onDeleted(String from, String to, boolean result);
    }

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order (true): get and put move an entry to the end, so the eldest is the least
        // recently used. 16 and 0.75 are the usual initial size and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Asked after each put: with capacity 3 the fourth entry evicts the eldest,
                // leaving 3.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only downloaded items with a path own a file; other items just leave the map.
                if (item.pinned && item.path.length() > 0) {
                    File file = new File(item.path);
                    // A file already gone counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                // The entry leaves the map even when its file could not be deleted; the callback
                // then gets false.
                return true;
            }
        };
    }

    /**
     * Returns the item for the url, adding an empty one when there is none.
     */
    private CacheItem itemFor(String url) {
        // get, not containsKey, so a lookup counts as a use and moves the entry to the newest end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // Adding may evict the eldest entry when the map is full.
            items.put(url, item);
        }
        return item;
    }

    private void changeStatus(String url, CacheItem item, CacheItem.Status status) {
        // The callback fires only on a real change; setting the same status again is silent.
        if (item.state != status) {
            item.state = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(url, status);
            }
        }
    }

    /**
     * Adds copies of the other map's items; on duplicate urls the other map's item wins, as it
     * holds the newer state.
     */
    void merge(AudioCacheMap other) {
        // Copies are made under other's lock and put under this one, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                // New items, so later changes to other's items do not reach this map.
                CacheItem item = new CacheItem();
                item.pinned = from.pinned;
                item.path = from.path;
                item.state = from.state;
                item.progress = from.progress;
                copies.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            // putAll goes through put: merged entries become the newest and can push this map's
            // own items out beyond capacity.
            items.putAll(copies);
        }
    }

    /**
     * containsKey is not a use; the order does not change.
     */
    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    synchronized void setStatus(String url, CacheItem.Status status) {
        changeStatus(url, itemFor(url), status);
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        // Creates the item when missing, so even false adds an entry for an unknown url.
        itemFor(url).pinned = downloaded;
    }

    synchronized void setProgress(String url, int ms) {
        itemFor(url).progress = ms;
    }

    synchronized void setProgress(String url, int ms, CacheItem.Status status) {
        CacheItem item = itemFor(url);
        item.progress = ms;
        changeStatus(url, item, status);
    }

    synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    /**
     * Returns the local path of the url's file, "" when none.
     */
    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String url, String path) {
        itemFor(url).path = path;
    }

    /**
     * Returns the url's item, or an empty item when the map has none.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is not added to the map; setting its fields stores nothing.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the name of the url's local file, "" when none.
     */
    String getFileName(String url) {
        return AudioCacheService.fileNameOf(getPath(url));
    }

    /**
     * Returns the folder on external storage that downloads go to.
     */
    String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Returns a path in the folder for the url's file: a hash of the url and the url's last
     * segment, with anything but letters, digits, '.', '_' and '-' replaced by '_'.
     */
    String createPath(String url) {
        // lastIndexOf gives -1 when there is no '/', so the whole url becomes the name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            // The last 100 characters are kept, so the extension survives.
            name = name.substring(name.length() - 100);
        }
        // The hash keeps urls with the same last segment apart; toHexString of a negative hash
        // gives 8 digits, e.g. -1 gives "ffffffff".
        return new File(getFolder(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Writes the items to the file as a JSON array, oldest first.
     */
    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not change the access order, so the array runs least recently used first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("url", entry.getKey());
            object.put("pinned", item.pinned);
            object.put("path", item.path);
            // Saved by name; readFrom maps it back with valueOf, so renaming a constant makes
            // older files fail to load.
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        // FileOutputStream empties the file on open; try-with-resources closes the stream even
        // when writing fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(array.toString());
        }
    }

    /**
     * Adds the items of a file written by {@link #writeTo(File)}.
     * @throws JSONException when the file does not hold such an array
     * @throws IllegalArgumentException when a state is not a status name
     */
    synchronized void readFrom(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        }
        // An empty file is not an array and throws JSONException.
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.pinned = object.getBoolean("pinned");
            item.path = object.getString("path");
            item.state = CacheItem.Status.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            // Items are put in file order, oldest first, which rebuilds the order; a later
            // duplicate url replaces the earlier one. Beyond capacity the first items are evicted
            // and their files deleted. On a failure, items already put stay.
            items.put(object.getString("url"), item);
        }
    }
}
