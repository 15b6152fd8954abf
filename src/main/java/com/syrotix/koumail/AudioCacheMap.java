package com.syrotix.koumail;

import android.net.Uri;
import android.os.Environment;

import com.syrotix.koumail.CacheItem.ItemStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by URI, at most capacity of them, the least recently used dropped first. A
 * dropped item that was cached has its file deleted off the main thread. Helper services use maps
 * from their own threads, so the items are only touched while holding the map's lock.
 */
public class AudioCacheMap {

    /**
     * With capacity 0 every put evicts the item just added, so the map stays empty. A new item is
     * not cached, so no file is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteFinished(String key, String path, boolean success);
    }

    public ItemStatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * In access order, least recently used first. A cache file keeps this order.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // True selects access order, so get and put move a key to the end. isCached, getFileName
        // and getItem count as use; contains does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3, a fourth new key evicts the eldest.
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue().fileName);
                // Only a cached item with a file name has its file removed. The entry is dropped
                // either way.
                if (eldest.getValue().cached && path.length() > 0) {
                    // The delete finishes later, so the entry is already gone when the listener
                    // hears of it.
                    deleteEvicted(eldest.getKey(), path);
                }
                return true;
            }
        };
    }

    private void deleteEvicted(final String key, final String path) {
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                // Read when the delete finishes, so a listener set or cleared meanwhile is the one
                // told.
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) {
                    listener.onDeleteFinished(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The item for uri, created when missing. Callers hold the lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // Adding may evict the least recently used item.
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, ItemStatus status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    public void setStatusAt(String uri, int position, ItemStatus status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.status = status;
            item.position = position;
        }
        notifyStatus(uri, status);
    }

    /**
     * Called outside the lock, since the listener broadcasts.
     */
    private void notifyStatus(String uri, ItemStatus status) {
        ItemStatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        // Empty, never null, for an unknown URI. pathOf turns that into an empty path.
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A fresh default item for an unknown URI. Changes to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The item's file in the cache directory, or empty while it has no file name.
     */
    public String getPath(String uri) {
        return pathOf(getFileName(uri));
    }

    private String pathOf(String fileName) {
        // For "a.mp3" this is the cache directory plus "/a.mp3".
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The app's own folder on shared storage. The map has no Context, so every map shares it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.syrotix.koumail/files/audio").getPath();
    }

    /**
     * A name no file in the cache directory has yet, keeping the extension of the URI's last
     * path segment.
     */
    public String createFileName(String uri) {
        // getLastPathSegment is null for a URI without a path, which gives no extension.
        String segment = Uri.parse(uri).getLastPathSegment();
        // dot > 0 keeps ".mp3" as a whole name from counting as an extension. "track.mp3" gives
        // ".mp3".
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot > 0 ? segment.substring(dot) : "";
        // Hashes can repeat, so the loop tries "_1", "_2" and so on. The name is only free at the
        // time of the call; nothing reserves it.
        String base = Integer.toHexString(uri.hashCode());
        String fileName = base + extension;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = base + "_" + i + extension;
        }
        return fileName;
    }

    /**
     * Puts other's items into this map, in other's order, replacing those with the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copied under other's own lock. The two locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // In access order putAll moves each key to the end, so other's items become the most
            // recent and may evict this map's oldest.
            items.putAll(copy);
        }
    }
}
