/*
 * One abstract method, so a lambda or method reference can implement it.
 */
package com.priteren.panduaniduladha;

/**
 * Receives a track's tags once they are read; null when they could not be read.
 */
public interface TrackLoadListener {
    void onTrackLoaded(TrackInfo trackInfo);
}
