package com.syrotix.koumail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syrotix.koumail.CacheItem.ItemStatus;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class AudioCacheServiceTest extends ServiceHarness {

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // With an empty AUDIO_CACHE_FILENAME the status lands in the service's current map, as the
        // last assertion checks.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.syrotix.koumail.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", A)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        idle();
        assertEquals(A, broadcasts("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(ItemStatus.DOWNLOADING, service.getItem(A).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientChangesItemsAndEachStatusIsBroadcast() {
        AudioCacheController cache = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
        // Position and status set in one call make one status broadcast.
        cache.setItemStatusAt(A, 3, ItemStatus.QUEUED);
        cache.setItemProgress(A, 40);
        cache.setItemCached(A, true);
        // No controller call sets a file name, so it goes on the map directly.
        service.currentMap.setFileName(A, "a.mp3");
        cache.setItemStatus(A, ItemStatus.DOWNLOADED);
        CacheItem item = cache.getItem(A);
        assertEquals(3, item.position);
        assertEquals(40, item.progress);
        assertEquals(ItemStatus.DOWNLOADED, item.status);
        assertTrue(cache.hasItem(A) && cache.isCached(A));
        assertFalse(cache.hasItem(B) || cache.isCached(B));
        assertEquals("a.mp3", cache.getItemFileName(A));
        assertEquals(new File(cache.getCachePath(), "a.mp3").getPath(), cache.getItemPath(A));
        idle();
        List<Intent> changes = broadcasts("STATUS_CHANGE");
        // Only the two status setters broadcast. Progress and cached changes do not.
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(A, changes.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesOnlyACachedItemsFile() throws Exception {
        File cached = cachedFile(A, "a.mp3");
        File notCached = cachedFile(B, "b.mp3");
        // B has a file but is marked not cached, so deleteItem refuses it and leaves the file.
        service.setItemCached(B, false);
        assertFalse(service.deleteItem(B));
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", A));
        waitFor(() -> !broadcasts("DELETED").isEmpty());
        assertFalse(cached.exists());
        assertTrue(notCached.exists());
        assertFalse(service.isCached(A));
        assertEquals(ItemStatus.READY, service.getItem(A).status);
        Intent deleted = broadcasts("DELETED").get(0);
        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cached.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // A delete that finishes after the service is destroyed still updates the map it began in.
        AudioCacheMap map = service.currentMap;
        service.setItemCached(B, true);
        assertTrue(service.deleteItem(B));
        // Destroyed before the asynchronous delete can finish.
        controller.destroy();
        waitFor(() -> broadcasts("DELETED").size() == 2);
        // map is the one captured before destroy.
        assertFalse(notCached.exists() || map.isCached(B));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedCachedFile() throws Exception {
        File evicted = cachedFile(A, "a.mp3");
        File kept = cachedFile(B, "b.mp3");
        // A and B plus capacity − 1 new keys is one over capacity. Only A, the least recently
        // used, is evicted.
        for (int i = 0; i < AudioCacheService.getCapacity() - 1; i++) {
            service.setItemStatus("http://example.test/" + i, ItemStatus.READY);
        }
        waitFor(() -> !broadcasts("DELETED").isEmpty());
        assertFalse(evicted.exists() || service.hasItem(A));
        assertTrue(kept.exists() && service.hasItem(B));
        // One eviction gives exactly one DELETED.
        assertEquals(1, broadcasts("DELETED").size());
        assertEquals(A, broadcasts("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
