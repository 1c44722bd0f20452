/*
 * An IntentService that loads a saved cache map from an app-private file on its worker thread and
 * hands it to AudioCacheService.registerCacheMap. Each request ends in one local broadcast whose
 * action suffix names the outcome, so receivers register for each outcome action separately. The
 * stopped flag is set from onDestroy. It lets a load that finishes after shutdown be reported
 * rather than registered.
 */
package com.priteren.panduaniduladha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal file FILENAME into a new cache map registered under that name and reports
 * LOADED, FILE_NOT_FOUND, CANCELLED (the service stopped before the map was registered) or
 * ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.panduaniduladha.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.panduaniduladha.extra.MERGE_AND_DELETE";

    /**
     * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() <= 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.panduaniduladha.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is not read here, only passed through to the broadcast, defaulting to
        // false when absent.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
