package com.priteren.panduaniduladha;

import android.app.Service;

// SKELETON: the playback helper replaces this file with the real service.
public class AudioService extends Service {
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
