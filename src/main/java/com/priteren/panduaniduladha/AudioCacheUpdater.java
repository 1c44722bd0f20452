/*
 * An IntentService that records a finished download in a cache file. It works on the map
 * AudioCacheService has registered for that file; otherwise it reads the file, or starts an empty
 * map when the file is missing. It runs in the foreground like AudioCacheSaver and answers every
 * SET_DOWNLOADED request with one local broadcast whose action ends in the outcome. AUTOPLAY and
 * AUTOPLAY_INTENT are carried through unchanged.
 */
package com.priteren.panduaniduladha;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * file's contents) and saves that file. Reports SAVED, CANCELLED (the service stopped before the
 * save) or ERROR, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = NotificationIds.next();
    private static final String ACTION_SET_DOWNLOADED = "com.example.panduaniduladha.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Prefix shared by all extras, e.g. the key is read from EXTRA + "KEY".
     */
    private static final String EXTRA = "com.example.panduaniduladha.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        // Any missing or empty file name, key or path gives ERROR without touching a map.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A file not written yet starts an empty map, so the first save creates
                        // it.
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and availability are set before the status, so a status listener on a
                // registered map already sees the item cached at its path.
                map.setPath(key, path);
                map.setAvailable(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // When stopped, a registered map keeps these changes in memory even though nothing
                // is saved.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    map.save(this, filename);
                    result = "SAVED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.panduaniduladha.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Key and path are echoed even with ERROR, where they may be null.
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
