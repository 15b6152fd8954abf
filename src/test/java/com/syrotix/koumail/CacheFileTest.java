package com.syrotix.koumail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syrotix.koumail.CacheItem.ItemStatus;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheFileTest extends ServiceHarness {
    private static final String C = "http://example.test/c.mp3";

    @Test
    public void saveCacheWritesTheFileAndSkipsAnUnchangedMap() throws Exception {
        service.setItemStatus(A, ItemStatus.QUEUED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(save);
        runStartedServices();
        waitFor(() -> !broadcasts("SAVED").isEmpty());
        assertEquals("saved.cache", broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back checks what was written, not just the reply.
        assertEquals(ItemStatus.QUEUED, AudioCacheLoader.read(context, "saved.cache").getItem(A).status);
        start(save);
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void selectCacheLoadsASavedFileAndMergesWhatWasSetMeanwhile() throws Exception {
        service.currentMap.setFileName(A, "a.mp3");
        service.setItemCached(A, true);
        service.setItemStatusAt(A, 2, ItemStatus.DOWNLOADED);
        service.setItemProgress(A, 100);
        service.setItemStatus(B, ItemStatus.ERROR);
        service.saveCache("list.cache");
        runStartedServices();
        waitFor(() -> !broadcasts("SAVED").isEmpty());
        // As in a new process: the file is there, but no map is registered under its name.
        AudioCacheService.putCache("list.cache", null);

        service.selectCache("list.cache", false);
        // The loader is started but not yet run, so C is set before the file loads.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());
        // C, set between select and load, must survive the merge.
        service.setItemStatus(C, ItemStatus.QUEUED);
        runStartedServices();
        waitFor(() -> !broadcasts("LOADED").isEmpty());
        assertSame(AudioCacheService.getCache("list.cache"), service.currentMap);
        // The file's A and B come first, then C set while loading.
        assertEquals(Arrays.asList(A, B, C), new ArrayList<>(service.currentMap.items.keySet()));
        CacheItem item = service.getItem(A);
        assertEquals("a.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(ItemStatus.DOWNLOADED, item.status);
        assertEquals(2, item.position);
        assertEquals(100, item.progress);
        assertEquals(ItemStatus.ERROR, service.getItem(B).status);
        assertEquals(ItemStatus.QUEUED, service.getItem(C).status);

        // Loading a file that does not exist ends in an ERROR broadcast.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        runStartedServices();
        waitFor(() -> !broadcasts("ERROR").isEmpty());
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIntoTheCurrentMapOnce() throws Exception {
        // A map not registered with the service, written straight to a file.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        older.setStatus(A, ItemStatus.DOWNLOADED);
        AudioCacheSaver.write(context, "older.cache", older);
        service.setItemStatus(B, ItemStatus.READY);
        List<Intent> notFound = receive("com.syrotix.koumail.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Sent to the loader directly with MERGE_AND_DELETE.
        Intent merge = new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        context.startService(merge);
        runStartedServices();
        final File file = context.getFileStreamPath("older.cache");
        // Waits for both the merge and the file's deletion.
        waitFor(() -> !broadcasts("LOADED").isEmpty() && !file.exists());
        assertEquals(ItemStatus.DOWNLOADED, service.getItem(A).status);
        assertTrue(service.hasItem(B));
        // The name is remembered as not found, and no map stays registered under it.
        assertTrue(AudioCacheService.wasNotFound(context, "older.cache"));
        assertNull(AudioCacheService.getCache("older.cache"));

        // Writing the file again does not bring it back. The loader answers FILE_NOT_FOUND without
        // reading it, so LOADED stays at one.
        AudioCacheSaver.write(context, "older.cache", older);
        context.startService(merge);
        runStartedServices();
        waitFor(() -> !notFound.isEmpty());
        assertEquals(1, broadcasts("LOADED").size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // FLAG_IMMUTABLE is required for PendingIntents on newer API levels.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String path = new File(service.getCachePath(), "a.mp3").getPath();
        // A download for other.cache, not the current file, while no map is registered under that
        // name.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.syrotix.koumail.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", A)
                        .putExtra(EXTRA + "TO_PATH", path)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache")
                        .putExtra(EXTRA + "AUTOPLAY", true)
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        idle();
        runStartedServices();
        waitFor(() -> !broadcasts("DOWNLOADED").isEmpty());
        // The update went to other.cache. The current map never gets A.
        AudioCacheMap other = AudioCacheLoader.read(context, "other.cache");
        assertTrue(other.isCached(A));
        assertEquals("a.mp3", other.getFileName(A));
        assertEquals(ItemStatus.DOWNLOADED, other.getItem(A).status);
        assertFalse(service.hasItem(A));
        assertEquals(path, broadcasts("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Autoplay fires exactly once even though the download belongs to another file.
        assertEquals(1, shadowOf(context).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCurrentFile() throws Exception {
        // current.cache does not exist yet. The test waits for the ERROR that selecting it
        // produces.
        service.selectCache("current.cache", false);
        runStartedServices();
        waitFor(() -> !broadcasts("ERROR").isEmpty());
        service.setItemStatus(A, ItemStatus.QUEUED);
        List<Intent> saved = receive("com.syrotix.koumail.AudioCacheSaver.broadcast.SAVED");
        // Destroy must start a saver because the current map changed.
        controller.destroy();
        runStartedServices();
        waitFor(() -> !saved.isEmpty());
        assertEquals(ItemStatus.QUEUED, AudioCacheLoader.read(context, "current.cache").getItem(A).status);
    }
}
