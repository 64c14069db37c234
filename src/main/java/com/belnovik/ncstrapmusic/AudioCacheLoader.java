/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the named cache
 * file into an AudioCacheMap and hands it to AudioCacheService.registerMap. It then answers
 * through a local broadcast whose action tells the outcome.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the app-private file of a name and registers it under that name, then
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.belnovik.ncstrapmusic.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as LOADED and only a caught exception changes it, so exactly one broadcast goes
        // out per request.
        String action = BROADCAST_LOADED;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match the answer to its request by
        // file name or by its own extras.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
