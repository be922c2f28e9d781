package com.torbelio.taso;

/**
 * State of one cached download, keyed by its URL in an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * A fresh item for keys that are not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
