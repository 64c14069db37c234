/*
 * Answers the cache settings from compile-time constants. Nothing sets them at run time, so the
 * answers never change during a run.
 */
package com.belnovik.ncstrapmusic;

/**
 * The audio cache settings: downloads are kept in the cache; queued downloads are not started
 * by themselves.
 */
public final class CachePreferences {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
