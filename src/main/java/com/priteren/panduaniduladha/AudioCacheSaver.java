/*
 * An IntentService that writes to disk, on its worker thread, the cache map that AudioCacheService
 * has registered under a file name. It enters the foreground in onCreate, so it may be started
 * with startForegroundService. AudioCacheUpdater shares its notification builder. Each request
 * ends in one local broadcast whose action ends in the outcome and carries the file name back.
 */
package com.priteren.panduaniduladha;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that internal file and reports SAVED,
 * CANCELLED (the map was closed, or the service stopped, before the write) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Drawn from NotificationIds so that this service's foreground notification has an id of its
     * own.
     */
    private static final int NOTIFICATION_ID = NotificationIds.next();
    private static final String EXTRA_FILENAME = "com.example.panduaniduladha.extra.FILENAME";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification a cache helper started with startForegroundService shows while it runs. */
    static Notification foregroundNotification(Context context) {
        // The channel is created by AudioCacheService, which starts the helpers.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up when the request runs, not when it was queued, so its contents at
        // that moment are saved.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null || stopped) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.panduaniduladha.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
