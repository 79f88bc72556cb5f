/*
 * Keeps per-URI cache state in an access-ordered LinkedHashMap and stores it as a JSON array.
 * Mutators create a missing entry through itemFor and change it under the map's lock, then notify
 * statusChangeListener outside the lock with the entry's current state. When an insertion takes
 * the size past maxItems, removeEldestEntry drops the least recently accessed entry; if its flag
 * is set, it also deletes that entry's file and tells deleteListener. write and read round-trip
 * every field of each CacheItem, and read builds a new map sized by
 * AudioCacheService.defaultCacheSize.
 */
package com.mitetro.onahetharua;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Map of audio URIs to cache items, least recently used first, safe to use from several threads.
 * Past maxItems the least recently used entry is dropped and its cached file deleted. Its files
 * live in a folder of the shared Music directory, and the map is stored as JSON in the app's files
 * dir.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * With maxItems 0, a new entry makes the size 1, which is more than 0, so removeEldestEntry
     * removes it at once and this map stays empty.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "onahetharua";

    /**
     * Volatile so that a listener set on one thread is seen by worker threads. Each use copies the
     * field to a local first, so a concurrent change to null between the check and the call cannot
     * matter.
     */
    public volatile CacheManager.CacheStatusListener statusChangeListener;
    public volatile DeleteListener deleteListener;

    private final int maxItems;
    private final String directory;
    /**
     * The last argument true makes iteration run from least to most recently accessed, where get
     * and put count as accesses but containsKey does not. removeEldestEntry runs after each
     * insertion.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // Example: with maxItems 3, a fourth distinct key makes the size 4, so the eldest
            // entry is evicted and the size returns to 3.
            if (size() <= maxItems) {
                return false;
            }

            // Only a flagged entry has a file to delete, and its path comes from pathOf. Every put
            // happens inside synchronized code, so the delete and the listener call run while the
            // map's lock is held.
            if (eldest.getValue().flag) {
                final String path = pathOf(eldest.getKey(), eldest.getValue());
                final boolean result = new File(path).delete();
                final DeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onDelete(eldest.getKey(), path, result);
                }
            }

            return true;
        }
    };

    public AudioCacheMap(final int maxItems, final DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
        // The folder is fixed at construction under the public Music directory; this class does
        // not create it.
        this.directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getAbsolutePath();
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);

        // A missing key gets a fresh item that is not stored, so callers never get null and reads
        // never add entries. A hit counts as an access and moves the key to the most recent end.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(final String key) {
        return getItem(key).state;
    }

    /**
     * setState and setValue both go through setValueWithState, passing on the other field as read
     * through itemFor, which creates a missing entry.
     */
    public void setState(final String key, final CacheItem.State state) {
        setValueWithState(key, itemFor(key).value, state);
    }

    public void setValue(final String key, final int value) {
        setValueWithState(key, value, itemFor(key).state);
    }

    public void setValueWithState(final String key, final int value, final CacheItem.State state) {
        synchronized (this) {
            final CacheItem item = itemFor(key);

            item.value = value;
            item.state = state;
        }

        // The listener is called after the lock is released, so listener code never runs while
        // holding it. changed reads the state again, so the listener gets the state current at
        // that moment.
        changed(key);
    }

    public void setFlag(final String key, final boolean flag) {
        synchronized (this) {
            itemFor(key).flag = flag;
        }

        changed(key);
    }

    public boolean hasFile(final String key) {
        return getItem(key).flag;
    }

    /**
     * The path the item records, else the cache folder plus the URI's last path segment.
     */
    public synchronized String getCachedPath(final String key) {
        return pathOf(key, getItem(key));
    }

    public synchronized void setCachedPath(final String key, final String path) {
        itemFor(key).cachedPath = path;
    }

    public String getTempPath(final String key) {
        return getItem(key).tempPath;
    }

    public synchronized void setTempPath(final String key, final String path) {
        itemFor(key).tempPath = path;
    }

    /**
     * The file gets a random UUID name inside the cache folder, so repeated calls give distinct
     * .tmp paths.
     */
    public String getNewTempPath(final String key) {
        return new File(directory, UUID.randomUUID() + ".tmp").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The other map's entries are put into this one, replacing entries with the same key.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // The other map's entries are copied under its lock, then inserted under this lock, so the
        // two locks are never held together. The CacheItem objects are shared rather than copied,
        // and inserting past maxItems evicts entries as any put does.
        final List<Map.Entry<String, CacheItem>> entries;

        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the named file in the app's files dir.
     */
    public void write(final Context context, final String filename) throws IOException {
        final JSONArray array = new JSONArray();

        try {
            // The JSON is built under the lock so it reflects one consistent state, while the file
            // write below runs after the lock is released. The state is stored by its enum name,
            // which read turns back into a State with valueOf.
            synchronized (this) {
                for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();

                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("state", item.state.name())
                            .put("value", item.value)
                            .put("flag", item.flag)
                            .put("cachedPath", item.cachedPath)
                            .put("tempPath", item.tempPath));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }

        // MODE_PRIVATE replaces any existing file of this name with the new contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map written by write. A missing file is a FileNotFoundException.
     */
    public static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;

            // read returns -1 at the end of the stream; this loop also stops on a zero count.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }

        // If the file holds more entries than defaultCacheSize, adding later keys evicts the
        // earliest loaded ones.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));

            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                // itemFor adds the keys in array order, so the access order, least recent first,
                // matches the order in which write iterated.
                final CacheItem item = map.itemFor(object.getString("key"));

                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.value = object.getInt("value");
                item.flag = object.getBoolean("flag");
                item.cachedPath = object.getString("cachedPath");
                item.tempPath = object.getString("tempPath");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf on an unknown state name. Both exception
            // types become IOException, so callers handle a single type.
            throw new IOException(e);
        }

        return map;
    }

    /**
     * Stores a default entry for a missing key; that put can evict the eldest entry.
     */
    private synchronized CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private String pathOf(final String key, final CacheItem item) {
        // A null or empty cachedPath falls back to the default. Example: a key whose last path
        // segment is song.mp3 gives the cache folder plus /song.mp3.
        if (item.cachedPath != null && item.cachedPath.length() > 0) {
            return item.cachedPath;
        }

        return new File(directory, Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    private void changed(final String key) {
        // getState goes through getItem, so this notification also counts as an access to the key.
        final CacheManager.CacheStatusListener listener = statusChangeListener;

        if (listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }
}
