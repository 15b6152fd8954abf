package com.syrotix.koumail;

import android.app.PendingIntent;

import com.syrotix.koumail.CacheItem.ItemStatus;

/**
 * The calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean enqueue(String uri);

    boolean deleteItem(String fileName);

    CacheItem getItem(String fileName);

    boolean hasItem(String uri);

    boolean isCached(String fileName);

    String getItemPath(String fileName);

    String getItemFileName(String fileName);

    String getCachePath();

    void setItemStatus(String uri, ItemStatus status);

    void setItemStatusAt(String uri, int position, ItemStatus status);

    void setItemProgress(String uri, int progress);

    void setItemCached(String uri, boolean cached);
}
