/*
 * Subclasses supply doInBackground for their own parameter type P; they build its StreamInfo with
 * readMetadata and free the retriever with release. The base only forwards the result. AsyncTask
 * calls onPostExecute, and so the listener, on the main thread, and skips it after a cancel.
 */
package com.priteren.panduaniduladha;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups: the work runs in the background and the result is handed to
 * the listener on the main thread, unless the task was cancelled.
 */
public abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, StreamInfo> {

    /**
     * Receives a lookup's result on the main thread; null or StreamInfo.empty() when nothing was
     * found.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(StreamInfo info);
    }

    /**
     * May be null; the result is then dropped.
     */
    private final OnTaskCompleted listener;

    protected TrackInfoLoadTask(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener != null) {
            listener.onTaskCompleted(info);
        }
    }

    /**
     * Reads the title and bitrate a retriever found in a file; StreamInfo.empty() when it found
     * neither.
     */
    static StreamInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        int kbps = 0;
        if (bitRate != null) {
            try {
                // The tag is in bits per second and is divided down with truncation, so "128000"
                // gives 128 and "127999" gives 127; parsing as long lets values past the int range
                // be read before dividing.
                kbps = (int) (Long.parseLong(bitRate.trim()) / 1000);
            } catch (NumberFormatException e) {
                // A tag that is not a number counts as no bitrate.
                kbps = 0;
            }
        }
        title = title != null ? title.trim() : "";
        // A title alone or a bitrate alone is enough for a fresh instance; only when both are
        // missing is the shared empty one returned.
        if (title.length() == 0 && kbps <= 0) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        info.setStreamTitle(title);
        info.bitRate = kbps;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Every exception is swallowed, so a call from cleanup code never replaces the real
        // outcome.
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }
}
