/*
 * Plain public fields that start null and are filled by whoever reads the tags.
 */
package com.priteren.panduaniduladha;

/**
 * A track's own tags as shown in the track info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
