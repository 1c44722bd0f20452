/*
 * Declares no methods of its own; the nested listener receives an item's key together with the
 * state just set on it.
 */
package com.priteren.panduaniduladha;

/**
 * Keeper of audio cache maps (AudioCacheService), whose maps report item status changes through
 * a StatusListener.
 */
public interface CacheLoader {

    /** Told of each status set on an item of a cache map. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
