/*
 * The stages a playlist manager's status can be in: the file's loading, expansion and saving, each
 * with its outcome.
 */
package com.belnovik.ncstrapmusic;

/**
 * A playlist manager's stored status: what it last did with the playlist file.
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
