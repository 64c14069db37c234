/*
 * Callback for a track's four tags, or for a failed read.
 */
package com.belnovik.ncstrapmusic;

/**
 * Told the tags read from a track's file, or that they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(String title, String artist, String album, String year);

    void onTrackInfoFailed();
}
