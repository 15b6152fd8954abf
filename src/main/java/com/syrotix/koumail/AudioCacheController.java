package com.syrotix.koumail;

import android.app.PendingIntent;

import com.syrotix.koumail.CacheItem.ItemStatus;

/**
 * The calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueue(String uri);

    /**
     * False for an item that is not cached, whose file is then left in place.
     */
    boolean deleteItem(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String getCachePath();

    /**
     * Status setters notify listeners. Progress and cached changes do not.
     */
    void setItemStatus(String uri, ItemStatus status);

    void setItemStatusAt(String uri, int position, ItemStatus status);

    void setItemProgress(String uri, int progress);

    void setItemCached(String uri, boolean cached);
}
