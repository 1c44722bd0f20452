/*
 * Only two values exist, so a switch over it has no third case to cover.
 */
package com.priteren.panduaniduladha;

/**
 * How remote audio is played: streamed, or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
