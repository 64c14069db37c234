/*
 * Callback with the key of an audio cache entry and its new state.
 */
package com.belnovik.ncstrapmusic;

/**
 * Told when an audio cache entry changes state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newStatus);
}
