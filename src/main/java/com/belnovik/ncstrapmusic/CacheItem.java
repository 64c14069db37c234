/*
 * Holds a track's cache entry as plain mutable fields that callers read and set directly. A key
 * with no entry gets the one shared instance from empty() instead of null.
 */
package com.belnovik.ncstrapmusic;

/**
 * One entry of an audio cache map: where a track's download goes, whether it is kept, and what
 * the cache and the player are doing with it.
 */
public class CacheItem {

    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The downloaded file is kept and may be played instead of the network.
     */
    public boolean cached;
    /**
     * Starts at NONE, before the cache or the player has touched the track.
     */
    public CacheState state = CacheState.NONE;
    /**
     * The file's name in the cache directory.
     */
    public String fileName = "";
    public String path = "";
    /**
     * How far the track was played, in milliseconds.
     */
    public int progress;

    /**
     * The item for a key that has no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
