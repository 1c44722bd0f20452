/*
 * Lookups fill the public fields directly; only the title goes through a setter, which maps null
 * to "" so getStreamTitle never returns null.
 */
package com.priteren.panduaniduladha;

/**
 * What a track info lookup found: a stream server's status and listener counts, the stream's
 * own title and its bitrate.
 */
public class StreamInfo {
    /**
     * Mutable and shared, so a write to its fields would alter every result that returns it.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero when the stream is up. */
    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitRate;
    private String streamTitle = "";

    /**
     * @return the one shared instance meaning "nothing found"; callers compare with ==.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    void setStreamTitle(String title) {
        streamTitle = title != null ? title : "";
    }
}
