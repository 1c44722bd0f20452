/*
 * A plain mutable record with public fields. Its defaults are not cached, state NONE, an empty
 * path and zeros, and empty() returns exactly that. copy() gives a separate instance, so a holder
 * can change the copy without touching the original.
 */
package com.priteren.panduaniduladha;

/**
 * One entry of an audio cache map: whether its file is available, its state, the path of the
 * file, the download progress and the playback position.
 */
public class CacheItem {

    /** States of a cached item, from queued download to playback. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the downloaded file is available. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    /** Download progress in percent. */
    public int progress;
    /** Playback position in milliseconds. */
    public int position;

    /** An item that is not cached, in state NONE, with no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy of this item. */
    CacheItem copy() {
        // Every field is a primitive, an enum or a String, so the copy shares nothing mutable with
        // this item.
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.filePath = filePath;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
