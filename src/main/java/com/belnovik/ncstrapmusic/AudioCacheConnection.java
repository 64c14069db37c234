package com.belnovik.ncstrapmusic;

/**
 * What a bound client may ask of the audio cache: which cache file is current, downloads and
 * deletions of cached tracks, and the state of each entry.
 */
public interface AudioCacheConnection {
    void setCurrent(String filename);

    void mergeAndDelete(String filename);

    boolean download(String from);

    void cancelDownload(String from);

    boolean deleteCached(String from);

    CacheItem getItem(String from);

    boolean hasEntry(String from);

    boolean isCached(String from);

    String getPath(String file);
}
