package com.syrotix.koumail;

/**
 * What an AudioCacheMap keeps for one URI. The map hands out the item itself, so a reader sees
 * its current values.
 */
public class CacheItem {

    /**
     * Names are written to cache files, so renaming a value makes older files fail to load.
     */
    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Name of the item's file inside the cache directory, or empty before one is assigned.
     */
    public String fileName = "";
    /**
     * Eviction and delete remove a file only for an item with this set.
     */
    public boolean cached;
    public ItemStatus status = ItemStatus.READY;
    public int progress;
    public int position;

    /**
     * A new item for a URI that no map holds. Each call returns its own instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
