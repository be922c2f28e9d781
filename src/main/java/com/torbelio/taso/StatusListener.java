package com.torbelio.taso;

import com.torbelio.taso.CacheItem.CacheStatus;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
