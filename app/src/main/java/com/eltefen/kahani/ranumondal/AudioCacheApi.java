/*
 * Calls a bound client makes on the audio cache, each item keyed by its URI string: queries,
 * setters of an item's flag, status and progress, and starting downloads and deletions.
 */
package com.eltefen.kahani.ranumondal;

import android.app.PendingIntent;

/** What a bound client can ask of the audio cache. */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this with the key as fileName, while it holds the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean isAvailable(String key);

    String getFilePath(String key);

    String getDisplayName(String key);

    void setItemFlag(String key, boolean value);

    void setItemStatus(String key, CacheItem.Status status);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    String getCachePath();

    void setProgress(String key, int progress);

}
