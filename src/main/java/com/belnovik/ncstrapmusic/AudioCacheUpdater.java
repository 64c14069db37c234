/*
 * Handles only SET_DOWNLOADED. It takes the map AudioCacheService holds for the given file, or
 * reads it from disk, or starts an empty one when the file does not exist yet. It marks the key as
 * cached and downloaded at the given path and writes the whole map back to that file. It replies
 * by local broadcast with all the request's extras and runs in the foreground while requests
 * remain.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the map of another cache file than the current
 * one, and saves that file. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.belnovik.ncstrapmusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.belnovik.ncstrapmusic.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belnovik.ncstrapmusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.belnovik.ncstrapmusic.extra.KEY";
    private static final String EXTRA_PATH = "com.belnovik.ncstrapmusic.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.cacheNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means this cache is new. Other read failures still end in
                    // ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first because it creates the entry. setState then calls the map's
            // status listener only if one is set and the state really changed.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Writes even when the map is the registered one, so the change reaches disk at once.
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground and removes the notification before the service goes away.
        stopForeground(true);
        super.onDestroy();
    }
}
