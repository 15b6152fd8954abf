package com.syrotix.koumail;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the map that AudioCacheService.getCache gives for FILENAME to the app-private file of
 * that name, and replies SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a helper started with startForegroundService, on the service's channel.
     */
    static Notification notification(Context context) {
        // The channel id matches the one the service creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * The one writer of a cache file: its item count, then each item in the map's order.
     * AudioCacheLoader.read reads it back.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        Map<String, CacheItem> items;
        synchronized (map) {
            // Copied under the map's lock so the file is written without holding it. Later changes
            // miss this write.
            items = new LinkedHashMap<>(map.items);
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // The count is the copy's size, so it always matches the entries written.
            out.writeInt(items.size());
            // Field order must match AudioCacheLoader.read exactly. Changing one needs the other.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF allows at most 65535 encoded bytes. A longer string fails the write
                // with an IOException.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                // Stored by name, so reordering the enum keeps files readable but renaming a value
                // makes them fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued. A service started with
        // startForegroundService must call startForeground promptly.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
        // A name with no registered map gets ERROR and no file is written.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String event = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                event = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent reply = new Intent("com.syrotix.koumail.AudioCacheSaver.broadcast." + event);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
