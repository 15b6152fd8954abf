package com.syrotix.koumail;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syrotix.koumail.CacheItem.ItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes cached and
 * DOWNLOADED with PATH's file name in AUDIO_CACHE_FILENAME's map, which is registered and saved.
 * SAVED carries back every extra of the request; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!"com.syrotix.koumail.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.syrotix.koumail.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syrotix.koumail.extra.KEY");
        Intent reply;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // Prefers the registered map, then the saved file, then a new one, so entries
                // already in the file are kept.
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getCapacity(), null);
            }
            // Only the name is kept. The item's path is then taken to be in the cache directory.
            map.setFileName(key, new File(intent.getStringExtra("com.syrotix.koumail.extra.PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, ItemStatus.DOWNLOADED);
            // Registered before writing, so a lookup by name sees the change even if the write
            // then fails.
            AudioCacheService.putCache(fileName, map);
            AudioCacheSaver.write(this, fileName, map);
            // putExtras copies the request's extras back, including KEY and PATH.
            reply = new Intent("com.syrotix.koumail.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            reply = new Intent("com.syrotix.koumail.AudioCacheUpdater.broadcast.ERROR")
                    .putExtra("com.syrotix.koumail.extra.KEY", key);
        }
        reply.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
