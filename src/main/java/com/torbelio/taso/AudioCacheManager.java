package com.torbelio.taso;

import android.app.PendingIntent;

import com.torbelio.taso.CacheItem.CacheStatus;

/**
 * The cache calls that AudioCacheService offers to the clients bound to it.
 */
public interface AudioCacheManager {
    boolean isTracked(String key);

    boolean hasCachedFile(String key);

    boolean download(String remotePath);

    boolean downloadFile(String remotePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String remotePath);

    String getCacheDirectory();

    CacheItem getItem(String key);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemStatus(String key, CacheStatus status);

    void setItemProgressStatus(String key, int progress, CacheStatus status);
}
