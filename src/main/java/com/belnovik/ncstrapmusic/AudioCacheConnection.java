package com.belnovik.ncstrapmusic;

/**
 * The type the screens hold the audio cache under; AudioCacheService is the one that implements it.
 */
public interface AudioCacheConnection {
}
