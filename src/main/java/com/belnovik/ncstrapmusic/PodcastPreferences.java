/*
 * Reads the playback mode from the app's private preference file; STREAM when unset, an
 * IllegalArgumentException when the stored name matches no PlaybackMode.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;

/**
 * The podcast and audio settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences("com.belnovik.ncstrapmusic.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
