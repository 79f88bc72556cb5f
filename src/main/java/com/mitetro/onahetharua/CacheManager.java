/*
 * The contract a bound client uses on the audio cache: start, cancel and delete downloads keyed by
 * their source URI; read per-key cache items, paths and file status; and set the listener for
 * state changes.
 */
package com.mitetro.onahetharua;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheManager {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    void setCacheStatusListener(CacheStatusListener listener);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isFileCached(String key);

    String getCachedPath(String key);

    String getTempPath(String key);
}
