/*
 * Reads the stream type stored by enum name in the default shared preferences, using STREAM when
 * none is stored. A stored name that matches no StreamType makes valueOf throw
 * IllegalArgumentException.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Audio settings kept in the default preferences.
 */
public final class PodcastPreferences {
    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
