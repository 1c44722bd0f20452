package com.priteren.panduaniduladha;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started service that keeps the audio cache map for the current cache file and runs downloads,
 * saves and loads through helper services, whose results come back as local broadcasts. While any
 * download runs it holds a foreground notification; the cache is saved when the last one ends.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /** Notification ID for foreground service. */
    private static final int NOTIFICATION_ID    = R.id.audio_download_notification;
    /** Notification channel. */
    private static final String NOTIFICATION_CHANNEL_AUDIO_MANAGER = "audio_cache";

    /** Mapping from filename to cache map. */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /** Local broadcast manager. */
    LocalBroadcastManager broadcastManager;


    /** Name of the current cache file. */
    String currentFile = "";
    /** File to load after save is completed. */
    private String queuedFile = "";
    /** File currently saving. */
    private String savingFile;
    /** File currently loading. */
    private String loadingFile;
    /** Internal status listener. */
    private CacheLoader.StatusListener statusListener;

    /* Saver and loader broadcast receivers. */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The downloader, saver, loader and updater receivers are registered in onCreate and
     * unregistered in onDestroy, each only once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /** Timestamps of the last change and the last save. */
    private long lastChangeMillis;
    /**
     * Both stamps come from System.currentTimeMillis(). The cache counts as changed only when
     * lastChangeMillis is strictly greater than lastSaveMillis.
     */
    private long lastSaveMillis;
    /** When the running save was started; it becomes lastSaveMillis once that save completes. */
    private long saveStartMillis;

    /* Foreground service notification for active downloads. */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised when performDownload passes its pending check. Lowered once per finished, cancelled
     * or failed download, or at once when no download is started, and clamped at zero. Reaching
     * zero saves the cache and leaves foreground mode.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. Null when none are pending, so every read must go through
     * isPendingDownload or a null check.
     */
    private Set<String> pendingDownloads;

    /** Call back for deleted files. */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** Pointer to mapping between the UI and cached files. */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /** Broadcasts status changes and updates the last change timestamp. */
    private CacheLoader.StatusListener cacheStatusListener = new CacheLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change stamps the change time, which marks the cache as needing a save
            // in saveCacheIfChanged and ONLY_IF_CHANGED requests.
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.panduaniduladha.extra.STATUS", status.name());
            intent.putExtra("com.example.panduaniduladha.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // The internal listener is optional and gets the same change after the broadcast.
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };


    /** Return the cache map, if any assigned to this file. */
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, and before any map has been registered.
        if (key != null && key.length() > 0 && cacheMaps != null)
            return cacheMaps.get(key);
        else
            return null;
    }

    /** Register a cache map, replacing any existing map for the key. */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored. A null map removes the entry for the key instead of
        // storing it.
        if (key == null || key.length() <= 0)
            return;

        // Create the static cache maps if needed.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        // Create or replace the cache map for this key.
        if (map != null)
            cacheMaps.put(key, map);
        else
            cacheMaps.remove(key);
    }

    /** Mark that a cache file was not found. */
    private static void markNotFound(Context context, String filename) {
        // Records the flag under "notfound_" plus the filename in the "AudioCacheService"
        // preferences. apply() writes in the background, so the call does not wait for disk.
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences subPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (subPrefs == null)
            return;
        SharedPreferences.Editor subPrefsEditor = subPrefs.edit();
        if (subPrefsEditor == null)
            return;
        subPrefsEditor.putBoolean("notfound_" + filename, true);
        subPrefsEditor.apply();
    }

    /** Whether a cache file was not found. */
    static boolean wasNotFound(Context context, String filename) {
        // The filename must not be null. An empty name always reads as found.
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences subPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (subPrefs != null)
                notFound = subPrefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager and notification manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The channel must exist before startForeground uses
        // it there. Low importance with no lights, vibration or badge keeps download progress
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel for downloading.
            NotificationChannel serviceChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_AUDIO_MANAGER,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hides the download notification on a secure lock screen.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }

        /* Initialise an empty cache map. */
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes in the map would neither be broadcast nor mark the
        // cache as changed.
        cacheMap.statusListener = cacheStatusListener;

        // Register the file downloader receiver.
        if (downloaderReceiver == null) {
            IntentFilter itemFilter = new IntentFilter("com.example.panduaniduladha.FileDownloader.broadcast.DOWNLOADED");
            itemFilter.addAction("com.example.panduaniduladha.FileDownloader.broadcast.DOWNLOADING");
            itemFilter.addAction("com.example.panduaniduladha.FileDownloader.broadcast.PROGRESS");
            itemFilter.addAction("com.example.panduaniduladha.FileDownloader.broadcast.CANCELLED");
            itemFilter.addAction("com.example.panduaniduladha.FileDownloader.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, itemFilter);
            }
        }

        // Register the audio cache saver receiver.
        if (saverReceiver == null) {
            IntentFilter itemFilter = new IntentFilter("com.example.panduaniduladha.AudioCacheSaver.broadcast.SAVED");
            itemFilter.addAction("com.example.panduaniduladha.AudioCacheSaver.broadcast.CANCELLED");
            itemFilter.addAction("com.example.panduaniduladha.AudioCacheSaver.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, itemFilter);
                // Clears the save guard, so the first save of any file is allowed.
                savingFile = "";
            }
        }

        // Register the audio cache loader receiver.
        if (loaderReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.example.panduaniduladha.AudioCacheLoader.broadcast.LOADED");
            cacheFilter.addAction("com.example.panduaniduladha.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheFilter.addAction("com.example.panduaniduladha.AudioCacheLoader.broadcast.CANCELLED");
            cacheFilter.addAction("com.example.panduaniduladha.AudioCacheLoader.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheFilter);
                // Clears the load guard, so the first load of any file is allowed.
                loadingFile = "";
            }
        }

        // Register the audio cache updater receiver.
        if (updaterReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.example.panduaniduladha.AudioCacheUpdater.broadcast.SAVED");
            cacheFilter.addAction("com.example.panduaniduladha.AudioCacheUpdater.broadcast.CANCELLED");
            cacheFilter.addAction("com.example.panduaniduladha.AudioCacheUpdater.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, cacheFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so no late result can touch the map
        // while it is being released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final save below start even if an earlier save of
            // the same file was still reported as running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, because startSaver returns early without a map.
        saveCacheIfChanged();

        if (cacheMap != null) {
            // Detaches the callbacks from the map. The map can stay registered in the static
            // collection and outlive this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start request is expected to carry an action.
        final String action = intent.getAction();

        if (action.equals("com.example.panduaniduladha.AudioCache.action.START")) {
            // Initial start-up request.

        } else if (action.equals("com.example.panduaniduladha.AudioCache.action.SAVE_CACHE")) {
            // Save to request file or current file.
            String savePath = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
            // With no FILENAME extra, the save goes to the current file. If neither is set,
            // startSaver ignores the request.
            if ((savePath == null || savePath.length() <= 0) &&
                    (currentFile != null && currentFile.length() > 0))
                savePath = currentFile;
            // ONLY_IF_CHANGED skips the save when no status changed since the last completed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.panduaniduladha.extra.ONLY_IF_CHANGED", false);
            // Only save if the cache map changed since last write.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(savePath);

        } else if (action.equals("com.example.panduaniduladha.AudioCache.action.LOAD_CACHE")) {
            String loadPath = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
            // With no FILENAME extra, the current file is loaded. loadCache ignores an empty name
            // or a file already loading.
            if ((loadPath == null || loadPath.length() <= 0) &&
                    (currentFile != null && currentFile.length() > 0))
                loadPath = currentFile;
            loadCache(loadPath);

        } else if (action.equals("com.example.panduaniduladha.AudioCache.action.SET_ITEM")) {
            // Not handled.

        } else if (action.equals("com.example.panduaniduladha.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.panduaniduladha.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.panduaniduladha.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.panduaniduladha.extra.AUTOPLAY_INTENT");
            performDownload(fromURI, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.panduaniduladha.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
            performDelete(fromURI);
        }
        // Android will not recreate the service after it is killed unless new start requests are
        // pending.
        return Service.START_NOT_STICKY;
    }


    /**
     * Makes the file current. A map already registered for the file is reused and takes over this
     * service's listeners. Otherwise a new empty map is registered and filled by an asynchronous
     * load. With saveCurrent, the entries of the previous map are merged into the reused map.
     */
    final void selectFile(String file, boolean saveCurrent) {

        // Replace or fetch the audio cache map for the file.
        AudioCacheMap existingMap = getCacheMap(file);
        if (existingMap == null) {
            // Creating an empty audio cache map.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(file, cacheMap);
            // The load result arrives later through AudioCacheLoaderReceiver. By then currentFile
            // below already names this file, which the LOADED handler requires.
            loadCache(file);
        } else if (existingMap != null) {
            // Reuse the existing map for this file.
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = cacheStatusListener;
            // Joining an existing audio cache map.
            if (saveCurrent && cacheMap != null && existingMap != cacheMap) {
                existingMap.mergeFrom(cacheMap);
            }
            cacheMap = existingMap;
        }
        // This is now the current file.
        currentFile = file;
    }


    /** Initiate an asynchronous save of the cache map. */
    final void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /** Start a saver to save the cache map. */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        // A null or empty key, or no map, starts nothing.
        if (key == null || key.length() <= 0 || cacheMap == null)
            return;

        // Do not start a second save of the same file.
        if (key.equals(savingFile))
            return;
        // A second save request for the file being saved is dropped, not queued. The guard clears
        // when the saver reports SAVED, CANCELLED or ERROR.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register the map so that the saver can find it by key.
        registerCacheMap(key, cacheMap);

        intent.putExtra("com.example.panduaniduladha.extra.FILENAME", key);
        // The guard is set before the saver starts, so a request made during the start is already
        // refused.
        savingFile = key;
        saveStartMillis = System.currentTimeMillis();
        // On Android O and later, a service started this way must call startForeground promptly.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /** Asynchronous load of cached, start only if not already running. */
    final void loadCache(String file) {
        // Loads at most one copy of a file at a time. loadingFile clears when the loader reports
        // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (file == null || file.length() <= 0 || file.equals(loadingFile))
            return;
        // Asynchronous load, by starting a cache loader.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.panduaniduladha.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);

        // No longer need to queue this file.
        if (file.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /** Whether the cache changed since the last save. */
    private boolean hasChangedSinceSave() {
        // Both stamps are in milliseconds. For example, a change at 1000 and a save at 1000 reads
        // as unchanged. lastSaveMillis is the start of the last completed save, so a change made
        // while that save was running is newer than the mark and reads as changed.
        return (lastChangeMillis > lastSaveMillis);
    }

    /** Set the status of the item. */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /** Set the download progress of the item. */
    public final void setProgress(String uri, int percentage) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percentage);
        }
    }

    /** Set whether the item is available. */
    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(uri, available);
        }
    }

    /**
     * One builder is created and reused for all download notifications. Each use overwrites only
     * the fields it sets.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_MANAGER)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromURI, String saveFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.panduaniduladha.extra.TO_PATH", saveFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String saveFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.panduaniduladha.extra.TO_PATH", saveFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String saveFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.panduaniduladha.extra.TO_PATH", saveFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FILENAME", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra is sent so listeners always find the key.
        intent.putExtra("com.example.panduaniduladha.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String description) {
        Intent intent = new Intent();
        intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.panduaniduladha.extra.ERROR_MESSAGE", description);
        intent.putExtra("com.example.panduaniduladha.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String key) {
        // Null-safe for both the key and the lazily created set.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPending(String key) {
        // Created on the first pending download. A URI added twice is stored once.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Start a download of the URI into the cache, the result arrives
     * through the FileDownloaderReceiver.
     * @param fromURI URI to download
     * @param overwriteCache download even when the file is already cached
     * @param autoplay whether to autoplay file once downloaded
     * @param autoplayIntent intent sent for autoplay, may be null
     * @return true if already pending, already cached or the download was started
     */
    public final boolean performDownload(String fromURI, boolean overwriteCache,
                                          boolean autoplay, PendingIntent autoplayIntent) {

        // A URI already in flight returns before touching the counter or the notification, so a
        // repeated request is not counted twice.
        if (isPendingDownload(fromURI)) {
            // Already pending return true.
            return true;
        }

        // Run in the foreground while downloading.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter goes up and the service enters foreground before the URI is examined.
        activeDownloads++;
        // The same notification ID is used for the foreground notification and for the progress
        // updates, so updates replace it in place.
        startForeground(NOTIFICATION_ID, notification);

        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // Use an existing cached file unless otherwise specified.
            if (!overwriteCache && cacheMap.isCached(fromURI)) {
                String path = cacheMap.getPath(fromURI);
                // A cached entry whose file is gone from disk falls through to a fresh download.
                if ((new File(path)).exists()) {
                    // Update the UI status for this status.
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.panduaniduladha.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.panduaniduladha.extra.FROM_URI", fromURI);
                    intent.putExtra("com.example.panduaniduladha.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // Nothing is downloaded, so this request no longer holds foreground.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Download only when online.
            if (NetworkUtils.isOnline()) {
                // Update the UI status for this status.
                cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);
                // The cache directory must exist before the downloader writes the file. mkdirs
                // does nothing if it already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(fromURI);
                // The path is stored in the map first, and TO_PATH below reads it back from the
                // map.
                cacheMap.setPath(fromURI, path);

                // Prepare to download the file.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.panduaniduladha.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.example.panduaniduladha.extra.TO_PATH", cacheMap.getPath(fromURI));
                downloadIntent.putExtra("com.example.panduaniduladha.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.panduaniduladha.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current at request time. The
                // receivers compare this tag with currentFile to tell whether the result belongs
                // to this map.
                downloadIntent.putExtra("com.example.panduaniduladha.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.panduaniduladha.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.panduaniduladha.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.panduaniduladha.extra.OVERWRITE", false);
                // The downloader is told to reject text/html responses.
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.panduaniduladha.extra.UNACCEPTABLE_MIME_TYPES",
                                                       unacceptableMimes);

                // Download by the downloader service.
                startService(downloadIntent);

                // Marked pending only after the downloader has been started. The service still
                // returns true even though the result comes later.
                addPending(fromURI);
                return true;
            }
        }
        // Reached with no map, an empty URI, or while offline.
        // Nothing is downloaded, so this request no longer holds foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /** Download the URI into the cache without overwriting and without autoplay. */
    public final boolean download(String fromURI) {
        return performDownload(fromURI, false, false, null);
    }

    /**
     * Delete, if present, the cached file associated with the
     * URI and reset the status.
     * @param fromURI URI to delete from cache
     * @return true if the URI was cached
     */
    public final boolean performDelete(final String fromURI) {

        // Nothing is deleted without a map, with an empty URI, or while offline.
        if (cacheMap == null ||
                fromURI == null || fromURI.length() <= 0 ||
                !NetworkUtils.isOnline()) {
            return false;
        }

        if (cacheMap.isCached(fromURI)) {
            // A path associated, assuming the file is cached.
            final String path = cacheMap.getPath(fromURI);
            if (path == null || path.length() <= 0) {
                // A cached entry with no path counts as deleted.
                return true;
            }

            // Delete the file asynchronously.
            File file = new File(path);
            if (file.exists()) {

                // The callback updates the map that was current when the delete was started.
                final AudioCacheMap deleteMap = cacheMap;
                FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            deleteMap.setAvailable(fromURI, false);
                            deleteMap.setStatus(fromURI, CacheItem.CacheState.READY);
                            broadcastDeleted(fromURI, path);
                        } else {
                            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteFile.execute(path);
                return true;

            } else {
                // The file is already gone, only reset the status.
                cacheMap.setAvailable(fromURI, false);
                cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                return true;
            }
        }
        return false;
    }

    /** Return the cache item for the key. */
    public final CacheItem getItem(String key) {
        // With no map, an empty item is returned instead of null.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /** Whether this item is tracked in the cache map. */
    public final boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        else
            return false;
    }

    /** Whether this item is in the cache map and available. */
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    /** Return the path to the cached file. */
    public final String getPath(String key) {
        // With no map, an empty path is returned instead of null.
        if (cacheMap != null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    /** Keep the playback position of the item in the cache map. */
    public final void setPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    /** Return the stored path's file resolved in the cache folder. */
    public final String getCachedFilePath(String path) {
        if (cacheMap != null)
            return new File(cacheMap.getDirectory(), new File(path).getName()).getAbsolutePath();
        else
            return path;
    }



    /**
     * Receives broadcasts from the file downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /** Handle FileDownloader events, updating the cache map, foreground notification, and broadcasting. */
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Whether the downloader instance is for this cache map.
            final String cacheKey = intent.getStringExtra("com.example.panduaniduladha.extra.AUDIO_CACHE_FILENAME");
            // Results tagged with another cache file are still handled for URIs this map tracks.
            // Otherwise they are ignored, except DOWNLOADED, which is also forwarded to the
            // updater.
            final boolean isCurrentCache = (cacheKey != null && cacheKey.equals(currentFile));

            // Download started.
            if ("com.example.panduaniduladha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;
                // This assumes the map is present while the receiver is registered. onDestroy
                // unregisters it before nulling the map.
                if (!isCurrentCache && !cacheMap.isTracked(fromURI))
                    return;
                final String path = intent.getStringExtra("com.example.panduaniduladha.extra.TO_PATH");
                cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                // Marks the URI pending, so a repeated performDownload for it returns early.
                addPending(fromURI);
                broadcastDownloading(fromURI, path);
            }

            if ("com.example.panduaniduladha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;
                if (isCurrentCache || cacheMap.isTracked(fromURI)) {
                    final String path = intent.getStringExtra("com.example.panduaniduladha.extra.TO_PATH");
                    cacheMap.setAvailable(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                    // Play if autoplaying.
                    if (intent.getBooleanExtra("com.example.panduaniduladha.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.panduaniduladha.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Checked before the URI is removed from the pending set below. Reading it
                    // afterwards would always miss.
                    boolean isPending = (isCurrentCache || isPendingDownload(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromURI, path);
                    if (isPending) {
                        // Foreground service can be stopped when no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save runs before leaving foreground, while the service is still
                            // protected by the notification.
                            saveCacheIfChanged();
                            // true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                }
                // A download for a cache file that is not current is written into that file by the
                // AudioCacheUpdater service. Its result returns through AudioCacheUpdaterReceiver.
                if (!isCurrentCache) {
                    // The download belongs to another cache file, let the
                    // AudioCacheUpdater service record it in that file.
                    final String file = intent.getStringExtra("com.example.panduaniduladha.extra.AUDIO_CACHE_FILENAME");
                    final String path = intent.getStringExtra("com.example.panduaniduladha.extra.TO_PATH");
                    // Without a cache file, URI and path the updater has nothing to record, so
                    // nothing is forwarded.
                    if (file == null || file.isEmpty() ||
                            fromURI == null || fromURI.isEmpty() ||
                            path == null || path.isEmpty())
                        return;

                    // Save downloaded status to disk.
                    Intent saveIntent = new Intent("com.example.panduaniduladha.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copy the input extras!
                    if (intent != null)
                        saveIntent.putExtras(intent.getExtras());
                    // Override keys for the updater.
                    saveIntent.putExtra("com.example.panduaniduladha.extra.AUDIO_CACHE_FILENAME", file);
                    // KEY and PATH are the extra names the updater reads. All the downloader
                    // extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied along.
                    saveIntent.putExtra("com.example.panduaniduladha.extra.KEY", fromURI);
                    saveIntent.putExtra("com.example.panduaniduladha.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                }
            }

            // Informative message on download progress.
            if ("com.example.panduaniduladha.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;
                if (!isCurrentCache && !cacheMap.isTracked(fromURI))
                    return;
                // Missing byte counts default to 0. Both are cast to int for the notification's
                // progress bar.
                final long current = intent.getLongExtra("com.example.panduaniduladha.extra.PROGRESS_BYTES", 0);
                final long length = intent.getLongExtra("com.example.panduaniduladha.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.example.panduaniduladha.extra.TO_PATH");
                String filename = "";
                if (path != null) {
                    // Get the filename in the path after last "/" or "\"
                    filename = path;
                    // Only the name after the last separator is shown. A backslash is tried only
                    // when no '/' exists. For example, "/cache/a/b.mp3" shows "b.mp3" and
                    // "C:\x\y.mp3" shows "y.mp3". A path with no separator is shown whole.
                    int slash = path.lastIndexOf('/');
                    if (slash < 0)
                        slash = path.lastIndexOf('\\');
                    if (slash >= 0)
                        filename = path.substring(slash + 1);
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) length, (int) current, false)
                        .build();
                // setOnlyAlertOnce keeps repeated progress updates from alerting again.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

            // Download cancelled.
            if ("com.example.panduaniduladha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;
                if (!isCurrentCache && !cacheMap.isTracked(fromURI))
                    return;

                cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                // Only downloads counted by this service lower the counter, so a result for a
                // download started elsewhere leaves it unchanged.
                if (isCurrentCache || isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Foreground service can be stopped when no downloads remain.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
             }

            // Download failed: mark the error and broadcast it.
            if ("com.example.panduaniduladha.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.example.panduaniduladha.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;
                if (!isCurrentCache && !cacheMap.isTracked(fromURI))
                    return;

                cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
                final String message = intent.getStringExtra("com.example.panduaniduladha.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    broadcastErrorMessage(fromURI, message);
                else
                    broadcastError();

                // Failed downloads end the same way as cancelled ones, so one failure cannot keep
                // the service in foreground.
                if (isCurrentCache || isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Foreground service can be stopped when no downloads remain.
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

    /** Handle loader events. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache file loaded from disk.
            if ("com.example.panduaniduladha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");

                // File has been flagged for a merge and delete.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.panduaniduladha.extra.MERGE_AND_DELETE", false);
                // A merge load folds another cache file into the current one. The current map's
                // entries are merged into the loaded map, which then becomes current and is
                // registered under currentFile. The other file is deleted from internal storage,
                // flagged as not found and dropped from the static collection.
                if (mergeAndDelete) {
                    boolean deletedAndRegistered = false;
                    if (filename != null && filename.length() > 0) {
                        // Merge a loaded file other than the current one, then delete it from disk.
                        if (!filename.equals(currentFile)) {

                            // The loader is expected to have registered the loaded map under its
                            // filename. With no such map, nothing is merged and no LOADED
                            // broadcast is sent.
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                deletedAndRegistered = true;
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = cacheStatusListener;

                                // Merge the current map into the loaded one and make it current.
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                // Register the merged map under the current file.
                                registerCacheMap(currentFile, cacheMap);

                                // Delete the merged file.
                                File deleteTarget = getFileStreamPath(filename);
                                String deleteFilePath = deleteTarget.getAbsolutePath();
                                if (deleteTarget.exists()) {
                                    FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Merged and deleted, no need to broadcast.
                                        }
                                    });
                                    deleteFile.execute(deleteFilePath);
                                }
                                // Mark the migrated file as not present.
                                markNotFound(AudioCacheService.this, filename);
                                // Clear from this static collection.
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                    }
                    // Merge and deleted complete.
                    if (deletedAndRegistered) {
                        // Stamping a change makes the next saveCacheIfChanged write the merged map
                        // to the current file.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // Standard loading of the current file.
                if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // The loaded map replaces the current one, with the entries of the previous
                    // map merged into it.
                    selectFile(filename, /*saveCurrent*/true);
                    // The queued file has been loaded.
                    if (filename.equals(queuedFile)) {
                        // No longer need to load this file, cleanup.
                        queuedFile = "";
                    }
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared last, so a load of the same file requested while this one ran stays
                    // refused until it is finished.
                    loadingFile = "";
                }
            }

            // The load operation was cancelled.
            if ("com.example.panduaniduladha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
                // Results for a file other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // No saved state found on device.
            if ("com.example.panduaniduladha.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, record that the file was not found;
                // otherwise report an error for the file being loaded.
                String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.panduaniduladha.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded, so that wasNotFound reports it. No
                    // error is broadcast for it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.example.panduaniduladha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.panduaniduladha.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver events and starts a queued load once the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The file has been saved.
            if ("com.example.panduaniduladha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");

                // Only the result for the file being saved counts. Results for other files leave
                // the guard and the stamp alone.
                if (filename != null && filename.equals(savingFile)) {
                    // The save stamp is when the save was started, not when it completed.
                    lastSaveMillis = saveStartMillis;

                    broadcastSaved(filename);
                    // Save cycle complete.
                    savingFile = "";

                    // Was a load queued? Start loading now.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A load waiting for this save starts only after the file is written, so
                        // it reads the saved state.
                        loadCache(queuedFile);
                        // Loading...
                        queuedFile = "";
                    }
                }
            }

            if ("com.example.panduaniduladha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Cancelled, can start waiting loader.
                    broadcastCancelled(filename);
                    // Save cycle complete.
                    savingFile = "";

                    // Was a load queued? Start loading now.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        // Loading...
                        queuedFile = "";
                    }
                }
            }

            if ("com.example.panduaniduladha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.panduaniduladha.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Save failed, can start waiting loader.
                    broadcastError();
                    // Save cycle complete.
                    savingFile = "";

                    // Was a load queued? Start loading now.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        // Loading...
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /** Save to disk if an item changed since the last save. */
    private void saveCacheIfChanged() {
        // Saves the current file only if some status changed since the last completed save.
        // startSaver ignores an empty currentFile or a missing map.
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Handles AudioCacheUpdater events.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.panduaniduladha.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.panduaniduladha.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // The updater reports under KEY and PATH, the names set when the download was
                // forwarded.
                final String path = intent.getStringExtra("com.example.panduaniduladha.extra.PATH");
                // Send the autoplay intent if requested.
                if (intent.getBooleanExtra("com.example.panduaniduladha.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.panduaniduladha.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only downloads this service counted as pending lower the counter. Other
                // completions are still broadcast, so listeners waiting on the URI hear of it.
                if (isPendingDownload(key)) {
                    // Download tracked as pending by this service.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Broadcast saved such that any waiting is stopped.
                    broadcastDownloaded(key, path);
                    // Foreground service can be stopped when no downloads remain.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Broadcast even when the download is not pending here.
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.example.panduaniduladha.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.panduaniduladha.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // A cancelled update ends the pending download without a broadcast.
                if (isPendingDownload(key)) {
                    // Download tracked as pending by this service.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Foreground service can be stopped when no downloads remain.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.panduaniduladha.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.panduaniduladha.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // A failed update ends the pending download without a broadcast, so one failure
                // cannot keep the service in foreground.
                if (isPendingDownload(key)) {
                    // Download tracked as pending by this service.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Foreground service can be stopped when no downloads remain.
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
