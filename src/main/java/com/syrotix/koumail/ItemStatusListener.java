package com.syrotix.koumail;

import com.syrotix.koumail.CacheItem.ItemStatus;

/**
 * Told by an AudioCacheMap whenever an item's status is set.
 */
public interface ItemStatusListener {
    /**
     * Called on the thread that set the status, after the map's lock is released.
     */
    void onStatusChanged(String uri, ItemStatus status);
}
