/*
 * Lists the steps and outcomes of loading, expanding and saving a playlist, each with its own
 * error or cancelled value.
 */
package com.priteren.panduaniduladha;

/**
 * What Audio158714_PlaylistManager last did with the playlist; kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
