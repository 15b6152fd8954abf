package com.syrotix.koumail;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syrotix.koumail.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService.putCache, and
 * replies LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is carried back on every reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The one reader of the file that AudioCacheSaver.write writes.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Same capacity as the service's maps and no delete listener. If the file holds more items
        // than capacity, the oldest are evicted while reading and their cached files deleted
        // unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The count comes first. A count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException on an unknown name, which onHandleIntent
                // reports as ERROR.
                item.status = ItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.position = in.readInt();
                // The file is in least-recently-used order, so putting entries in file order
                // rebuilds the same access order.
                map.items.put(key, item);
            }
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.syrotix.koumail.extra.MERGE_AND_DELETE", false);
        String event;
        // A file that an earlier merge deleted is not read again.
        if (fileName == null || (merge && AudioCacheService.wasNotFound(this, fileName))
                || !getFileStreamPath(fileName).exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered before LOADED is sent, so a receiver can fetch the map by name.
                AudioCacheService.putCache(fileName, read(this, fileName));
                event = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        // The event is the action's suffix. FILENAME may be null in a FILE_NOT_FOUND reply.
        Intent reply = new Intent("com.syrotix.koumail.AudioCacheLoader.broadcast." + event);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
        reply.putExtra("com.syrotix.koumail.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
