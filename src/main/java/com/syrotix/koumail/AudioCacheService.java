/*
 * Keeps one in-memory audio cache map for the app, starts separate services that download files
 * into it and load, save or update cache files, and reports results as in-process broadcasts. Work
 * arrives as start intents handled in onStartCommand or as direct calls from bound clients. The
 * worker services reply with local broadcasts, and four inner receivers turn those replies into
 * map updates, pending-URI and download-count bookkeeping, and re-broadcasts under this service's
 * own actions. Maps are shared by file name through a static registry. Change and save timestamps
 * decide whether the map needs writing again, and the foreground notification stays up while the
 * download count is above zero.
 */
package com.syrotix.koumail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.syrotix.koumail.AudioCacheMap.DeleteListener;
import com.syrotix.koumail.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every field except the map registry belongs to this instance. The receivers are inner classes,
 * so they read and write the same fields. LocalBroadcastManager delivers to them on the main
 * thread, which keeps their updates in sequence with each other.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    
    /**
     * Maps the cache file name to its map. It is created on the first putCache and reached through
     * getCache and putCache. Because it is static, a map put here before a worker is started can
     * be found by name from outside this instance, and entries outlive a destroyed service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * In-process broadcaster used for every outgoing broadcast and for registering the receivers.
     * It is assigned in onCreate, so nothing may broadcast before that.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused. Values set on it for one progress update
     * stay on it for later builds unless they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download has been handed off and whose completion has not been taken back yet.
     * The set is created lazily and reset to null whenever it empties, so isPending treats null
     * and empty the same way.
     */
    private Set<String> pendingUrls;
    /**
     * Stamped on every item status change and after a cache load or merge. hasChanged compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only on the saver's SAVED reply, and then to that save's saveStartTime rather than to
     * the reply time.
     */
    private long lastSaveTime;
    /**
     * When the save in flight was started. Changes after it are not known to be in that save.
     */
    private long saveStartTime;
    /**
     * Name of the cache file whose save is in flight, or empty when none is. While a save is in
     * flight, startSaver drops another save of the same name until a saver reply clears this
     * field.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight, or empty. startLoader drops a repeat load of
     * the same name, and loader replies are matched against this field.
     */
    private String loadingFileName;
    /**
     * Name of a cache file to load once the current save ends. Each saver reply for the saving
     * file starts its loader and clears the field.
     */
    private String queuedFileName = "";
    /**
     * Downloads handed to FileDownloader whose reply has not been counted back yet. When a reply
     * brings it to zero or below, it is clamped to zero, the cache is saved if changed, and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Name the current map is saved under and the name that downloader and loader replies are
     * matched against. It stays empty until selectCache sets it.
     */
    String currentFileName = "";

    /**
     * Optional extra receiver of status changes. statusListener calls it after sending its
     * broadcast.
     */
    private ItemStatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to each AudioCacheMap this class creates or adopts. It reports deletions the map
     * performs on its own as a DELETED broadcast, or as an ERROR broadcast carrying a localized
     * message with the path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public final void onDeleteFinished(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during field initialisation with only the delete listener, because statusListener is
     * declared further down and is still null here. onCreate attaches the status listener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getCapacity(), deleteListener);

    /**
     * Attached to the current map. On every status change it stamps lastChangeTime, which makes
     * hasChanged true, then broadcasts STATUS_CHANGE with the status name and the URI, and finally
     * forwards the change to listener if one is set.
     */
    private ItemStatusListener statusListener = new ItemStatusListener() {
        @Override
        public final void onStatusChanged(String uri, ItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syrotix.koumail.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.syrotix.koumail.extra.STATUS", status.name());
            intent.putExtra("com.syrotix.koumail.extra.FILE", uri);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Capacity passed to each AudioCacheMap constructed in this class.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * Counts one more active download and then promotes the service to the foreground. The same
     * notification id is used every time and for progress updates, so they replace a single
     * notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new binder that wraps this instance, so bound clients call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for the name, and otherwise
     * the map replaces any entry already there. The ConcurrentHashMap is created on the first call
     * with a usable name.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores as "notfound_" plus the file name in this service's
     * private preferences. An empty name, or a flag that was never set, gives false.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing for a null or empty name or a null map, or when a save of the same name is
     * already in flight. A save of a different name replaces savingFileName, so replies for the
     * earlier save no longer match.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (!(fileName == null || fileName.length() <= 0 || map == null)) {
            if (!fileName.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is registered under that name
                // first, where getCache can find it.
                AudioCacheService.putCache(fileName, map);
                intent.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
                this.savingFileName = fileName;
                // Stamped before the save starts, so that a change made while the save runs is
                // later than the lastSaveTime it produces.
                this.saveStartTime = System.currentTimeMillis();
                // Started through ContextCompat as a foreground service, which from API 26 on
                // obliges the started service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null)
                ? null : cacheMaps.get(fileName);
    }

    /**
     * Sets the flag that wasNotFound reads. apply() writes to disk in the background, but later
     * reads in this process see the new value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save. startSaver still drops the call if the name is empty or that save is already
     * in flight.
     */
    private void saveCacheIfChanged() {
        if (hasChanged()) {
            startSaver(this.currentFileName, this.currentMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.FROM_URI", fromUri);
        intent.putExtra("com.syrotix.koumail.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * For example, if a save starts at t=100, a status change arrives at t=150 and SAVED arrives
     * at t=200, then lastSaveTime becomes 100, 150 > 100, and the map still counts as changed.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. It is marked
     * ongoing and alerts only once, so progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present has no effect, so each URI appears once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Always saves the current map, under whatever name is passed, even one other than
     * currentFileName.
     */
    final void saveCache(String fileName) {
        this.startSaver(fileName, this.currentMap);
    }

    /**
     * The progress, status and cached setters below do nothing while there is no current map, for
     * example after onDestroy.
     */
    public final void setItemProgress(String uri, int progress) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatusAt(String uri, int position, ItemStatus status) {
        if (this.currentMap != null) {
            this.currentMap.setStatusAt(uri, position, status);
        }
    }

    public final void setItemStatus(String uri, ItemStatus status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.FROM_URI", fromUri);
        intent.putExtra("com.syrotix.koumail.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * When no map is registered under the name, an empty map becomes current at once and is
     * registered under that name, and its file is loaded in the background. When a map is
     * registered, it is adopted with this service's listeners and becomes current.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            this.currentMap = new AudioCacheMap(AudioCacheService.getCapacity(), this.deleteListener);
            this.currentMap.statusListener = this.statusListener;
            AudioCacheService.putCache(fileName, this.currentMap);
            // The loader's LOADED reply for this name calls selectCache again with merge set,
            // which adopts whatever map is then registered under the name.
            this.startLoader(fileName);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            if (merge) {
                // Items recorded in the previous current map are merged into the registered one
                // only when the two are different objects. If the empty map made above is still
                // the registered entry, nothing is merged.
                if (!(this.currentMap == null || cache == this.currentMap)) {
                    cache.merge(this.currentMap);
                }
            }
            this.currentMap = cache;
        }
        this.currentFileName = fileName;
    }

    /**
     * Returns true when a download is already pending for the URI, when a usable cached copy was
     * found, or when a new download was started. Returns false for a missing map or an empty URI,
     * and when the network is unavailable, in which case the item's status is left unchanged.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry whose file no longer exists on disk falls through and is downloaded
        // again. Passing overwrite=true always skips this shortcut.
        if (!overwrite && currentMap.isCached(fromUri)) {
            String itemPath = currentMap.getPath(fromUri);
            if (new File(itemPath).exists()) {
                currentMap.setStatus(fromUri, ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, itemPath);
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            // The status is set to QUEUED before the file name is assigned, so listeners see the
            // item queued as soon as the download is accepted.
            currentMap.setStatus(fromUri, ItemStatus.QUEUED);
            new File(currentMap.getDirectory()).mkdirs();
            // A file name is created and stored for the URI before getPath is read for TO_PATH, so
            // the path in the intent uses the new name.
            String fileName = this.currentMap.createFileName(fromUri);
            this.currentMap.setFileName(fromUri, fileName);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.syrotix.koumail.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.syrotix.koumail.extra.TO_PATH", currentMap.getPath(fromUri));
            downloaderIntent.putExtra("com.syrotix.koumail.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.syrotix.koumail.extra.AUTOPLAY", autoplay);
            // The cache file name rides along with the download so that its replies can be told
            // apart: they belong to the current map if currentFileName still matches, or need the
            // updater if another cache file is current by then.
            downloaderIntent.putExtra("com.syrotix.koumail.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloaderIntent.putExtra("com.syrotix.koumail.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.syrotix.koumail.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cached-copy shortcut above is skipped.
            downloaderIntent.putExtra("com.syrotix.koumail.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.syrotix.koumail.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Counted only here, where FileDownloader takes the download, so that its reply takes
            // the count back.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(downloaderIntent);
            // Marked pending last, so that an immediate repeat call for the same URI returns true
            // at the first check without starting a second download.
            addPendingUrl(fromUri);
            return true;
        }
        return false;
    }

    /**
     * An empty string rather than null when there is no current map. The item getters below follow
     * the same rule.
     */
    public final String getCachePath() {
        return this.currentMap != null ? this.currentMap.getDirectory() : "";
    }

    /**
     * Ignores null or empty names and a repeat of the load already in flight. Starting a load of
     * the queued name clears the queue, so the saver replies do not load it a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                // Started as a plain service, unlike the saver and updater, which are started as
                // foreground services.
                startService(intent);
                if (fileName.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.FROM_URI", fromUri);
        intent.putExtra("com.syrotix.koumail.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    public final void setItemCached(String uri, boolean cached) {
        if (this.currentMap != null) {
            this.currentMap.setCached(uri, cached);
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used when a reply names no usable
     * message or item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with a message. FILE holds whatever identifies the failure: a URI for item
     * errors, or a map key from the delete listener.
     */
    final void broadcastErrorFor(String fileName, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.syrotix.koumail.extra.FILE", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * True only for a non-null URI whose download has been started or reported as downloading and
     * has not been counted back yet.
     */
    final boolean isPending(String fromUri) {
        return this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri);
    }

    /**
     * Queues a download without overwriting and without autoplay. The result follows the rules of
     * download.
     */
    public final boolean enqueue(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Returns false for a missing map, an empty URI, an item that is not cached, or no network.
     * Otherwise it returns true, even when the stored path is empty and nothing changes.
     */
    public final boolean deleteItem(String uri) {

        if (currentMap == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable() || !currentMap.isCached(uri)) {
            return false;
        }
        final String path = currentMap.getPath(uri);
        final AudioCacheMap map = currentMap;
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Runs the delete off the main thread. The map it began in is updated and DELETED is
                // broadcast only once deletion is reported as successful.
                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            map.setCached(uri, false);
                            map.setStatus(uri, ItemStatus.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(new String[] {path});
            } else {
                currentMap.setCached(uri, false);
                currentMap.setStatus(uri, ItemStatus.READY);
            }
        }
        return true;
    }



    /**
     * Without a current map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        return this.currentMap != null ? this.currentMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return this.currentMap != null && this.currentMap.contains(uri);
    }

    public final boolean isCached(String uri) {
        return this.currentMap != null && this.currentMap.isCached(uri);
    }

    public final String getItemPath(String uri) {
        return this.currentMap != null ? this.currentMap.getPath(uri) : "";
    }

    public final String getItemFileName(String uri) {
        return this.currentMap != null ? this.currentMap.getFileName(uri) : "";
    }

    /**
     * Receivers get only the file name with LOADED. They read the items back through the getters.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syrotix.koumail.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates the notification channel and the current map, attaches the status listener, and
     * registers the four reply receivers. Each receiver is created only when its field is null, so
     * no receiver is registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one has low importance and
        // shows nothing on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so that status changes
        // are never recorded on EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCapacity(), deleteListener);
        }
        // The status listener is attached here because it did not exist yet when the field
        // initialiser built the first map.
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrotix.koumail.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.syrotix.koumail.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.syrotix.koumail.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.syrotix.koumail.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.syrotix.koumail.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrotix.koumail.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // The in-flight names are reset together with their receivers, so a new instance never
            // drops a save or load because of a name left over from before.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrotix.koumail.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrotix.koumail.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.syrotix.koumail.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers first, then starts a save if anything changed, and then detaches
     * this service's listeners from the map. The map stays reachable through the static registry,
     * so without the detach it would keep calling into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver is handed only the name. The map stays in the static registry, so the save can
        // go on after this instance has gone.
        saveCacheIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }



    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it. The START and SET_ITEM actions only make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syrotix.koumail.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.syrotix.koumail.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
            // A save or load with no file name falls back to currentFileName when one is set.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.syrotix.koumail.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and nothing newer than the last completed save, the request
            // is dropped.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            } else {
                return START_NOT_STICKY;
            }
        } else if (action.equals("com.syrotix.koumail.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
            // Only starts the loader. The loaded map becomes current only if its name matches
            // currentFileName when the LOADED reply arrives.
            startLoader((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0 ? this.currentFileName : fileName);
        } else if (action.equals("com.syrotix.koumail.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.syrotix.koumail.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syrotix.koumail.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syrotix.koumail.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrotix.koumail.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back to the sender of the intent. Callers
            // learn the outcome from the broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.syrotix.koumail.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles replies from FileDownloader. A reply counts for this service when its cache file
     * name equals currentFileName (currentOperation), or when the current map already holds the
     * URI. Each reply that ends a download removes the URI from the pending set, decrements
     * activeDownloads if the download was pending, and saves and leaves the foreground once the
     * count reaches zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentOperation = false;
            String action = intent.getAction();
            String uri;
            String cacheFileName = intent.getStringExtra("com.syrotix.koumail.extra.AUDIO_CACHE_FILENAME");
            // A reply without a cache file name, or one whose name differs from currentFileName,
            // is not the current operation.
            if (!(cacheFileName == null || AudioCacheService.this.currentFileName == null || !cacheFileName.equals(AudioCacheService.this.currentFileName))) {
                currentOperation = true;
            }
            if ("com.syrotix.koumail.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentOperation || AudioCacheService.this.currentMap.contains(uri))) {
                    String destinationPath = intent.getStringExtra("com.syrotix.koumail.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(uri, ItemStatus.DOWNLOADING);
                    // Marks the URI as pending, which also makes download() return early for it
                    // until a reply removes it.
                    AudioCacheService.this.addPendingUrl(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syrotix.koumail.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.syrotix.koumail.extra.FROM_URI", uri);
                    broadcast.putExtra("com.syrotix.koumail.extra.TO_PATH", destinationPath);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.syrotix.koumail.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.syrotix.koumail.extra.TO_PATH");
                    // Another cache file's download is played and reported once, on the updater's
                    // SAVED reply, when the updater is started for it below.
                    boolean updaterReplies = !currentOperation && cacheFileName != null && cacheFileName.length() > 0 && path != null && path.length() > 0;
                    // Replies for another cache file still update the current map when it holds
                    // the same URI.
                    if (currentOperation || AudioCacheService.this.currentMap.contains(uri)) {
                        AudioCacheService.this.currentMap.setCached(uri, true);
                        AudioCacheService.this.currentMap.setStatus(uri, ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.syrotix.koumail.extra.AUTOPLAY", false);
                        if (autoplay && !updaterReplies) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.syrotix.koumail.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the URI is removed from the pending set below. Afterwards
                        // isPending would be false, and the download would never be counted back.
                        boolean wasPending = currentOperation || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        if (!updaterReplies) {
                            AudioCacheService.this.broadcastDownloaded(uri, path);
                        }
                        // For a download of another cache file that the current map also holds,
                        // the count is taken back here. The updater's SAVED reply then finds the
                        // URI no longer pending and only broadcasts, so the count drops once per
                        // download.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (updaterReplies) {
                        Intent updater = new Intent("com.syrotix.koumail.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // The updater receives every downloader extra, including AUTOPLAY and
                        // AUTOPLAY_INTENT, so autoplay can fire on the updater's reply.
                        updater.putExtras(intent.getExtras());
                        updater.putExtra("com.syrotix.koumail.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updater.putExtra("com.syrotix.koumail.extra.KEY", uri);
                        updater.putExtra("com.syrotix.koumail.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            } else if ("com.syrotix.koumail.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentOperation || AudioCacheService.this.currentMap.contains(uri))) {
                    long progress = intent.getLongExtra("com.syrotix.koumail.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.syrotix.koumail.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.syrotix.koumail.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        // Keeps the text after the last '/', or after the last '\' when there is
                        // no '/'. For example, "/a/b/song.mp3" gives "song.mp3", and a path
                        // without a separator is used whole.
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    }
                    // Byte counts are cast to int for the progress bar. Using the foreground
                    // notification's id updates that notification in place.
                    Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) size, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.syrotix.koumail.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentOperation || AudioCacheService.this.currentMap.contains(uri))) {
                    AudioCacheService.this.currentMap.setStatus(uri, ItemStatus.CANCELLED);
                    // Unlike DOWNLOADED, the cancelled item keeps its cache flag. Only its status
                    // becomes CANCELLED.
                    if (currentOperation || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.syrotix.koumail.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.syrotix.koumail.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentOperation || AudioCacheService.this.currentMap.contains(uri))) {
                    AudioCacheService.this.currentMap.setStatus(uri, ItemStatus.ERROR);
                    String message = intent.getStringExtra("com.syrotix.koumail.extra.ERROR_MESSAGE");
                    // Without a message the generic ERROR is sent, which carries no URI. Otherwise
                    // the URI and message are sent together.
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorFor(uri, message);
                    }
                    if (currentOperation || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. Plain loads count only if their name is still
     * currentFileName or loadingFileName. Replies flagged MERGE_AND_DELETE fold another cache file
     * into the current map and retire that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrotix.koumail.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.syrotix.koumail.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache into the current one, then delete its file.
                    boolean deleted = false;
                    // Nothing happens when the loaded name is the current one or no map is
                    // registered under it. No LOADED broadcast is sent in either case.
                    if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheMap loadedMap = getCache(fileName);
                        if (loadedMap != null) {
                            loadedMap.deleteListener = AudioCacheService.this.deleteListener;
                            loadedMap.statusListener = AudioCacheService.this.statusListener;
                            // The current map's items are merged into the loaded map, and the
                            // loaded map then becomes current.
                            if (!(loadedMap == AudioCacheService.this.currentMap || AudioCacheService.this.currentMap == null)) {
                                loadedMap.merge(AudioCacheService.this.currentMap);
                            }
                            AudioCacheService.this.currentMap = loadedMap;
                            // The merged map is registered under currentFileName so that later
                            // saves and getCache find it under the current name.
                            putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background and its result is not
                            // checked.
                            File file = AudioCacheService.this.getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                    }
                                });
                                deleter.execute(new String[]{path});
                            }
                            // Flags the merged file as not found and drops it from the registry,
                            // so wasNotFound reports true for it from now on.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // Stamping lastChangeTime makes hasChanged true, so the next
                        // saveCacheIfChanged writes the merged map under currentFileName.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        return;
                    }
                    return;
                } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    AudioCacheService.this.selectCache(fileName, true);
                    if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                        AudioCacheService.this.queuedFileName = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loadingFileName = "";
                    return;
                } else {
                    return;
                }
            }

            if ("com.syrotix.koumail.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                // Only a cancel for the load in flight is reported and clears loadingFileName.
                if (!(fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                    return;
                }
                return;
            }

            String fileName;
            if ("com.syrotix.koumail.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                // A missing file during a merge is only flagged as not found. No error is
                // broadcast, because the current map is unaffected.
                if (intent.getBooleanExtra("com.syrotix.koumail.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                    return;
                } else {
                    return;
                }
            }

            if ("com.syrotix.koumail.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                // Merge failures are silent. A failure of the load in flight sends the generic
                // ERROR and clears loadingFileName.
                if (!intent.getBooleanExtra("com.syrotix.koumail.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only a reply for savingFileName counts. Each such
     * reply clears the in-flight name and starts the load of any queued name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrotix.koumail.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Using the start time, and not now, keeps changes made during the save newer
                    // than the save.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syrotix.koumail.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.syrotix.koumail.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }

            } else {
                String fileName;
                // Unlike SAVED, lastSaveTime is left unchanged, so hasChanged stays true and the
                // next saveCacheIfChanged tries again.
                if ("com.syrotix.koumail.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.savingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }

                } else if ("com.syrotix.koumail.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.syrotix.koumail.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that finished after
     * another cache file became current. SAVED is where autoplay and the DOWNLOADED broadcast
     * happen for such downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syrotix.koumail.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.syrotix.koumail.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.syrotix.koumail.extra.PATH");
                    // Autoplay fires here, after the other cache file has been updated, because
                    // the downloader reply path skips it for downloads of other cache files.
                    if (intent.getBooleanExtra("com.syrotix.koumail.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.syrotix.koumail.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The URI is still pending only when the current map did not hold it at
                    // download time. The download is then counted back here, exactly once.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }

            } else {
                String uri;
                if ("com.syrotix.koumail.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("com.syrotix.koumail.extra.KEY");
                    // A cancelled or failed update is not broadcast. The download is only counted
                    // back when the URI is still pending, and a URI no longer pending is ignored.
                    if (uri != null && uri.length() > 0 && isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }

                } else if ("com.syrotix.koumail.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.syrotix.koumail.extra.KEY");
                    if (uri != null && uri.length() > 0 && isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
