/*
 * Runs each save request on the IntentService worker thread. It looks up the map AudioCacheService
 * holds for the requested file name and writes it with AudioCacheMap.write. It then announces
 * SAVED or ERROR by local broadcast, carrying only the file name. The service stays in the
 * foreground from onCreate to onDestroy, using the same notification id and notification as the
 * updater.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to the app-private file of that name. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.belnovik.ncstrapmusic.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.belnovik.ncstrapmusic.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a cache service that runs in the foreground.
     */
    static Notification cacheNotification(Context context) {
        // Posts on the audio_cache channel with the audio manager channel label as its title.
        // setOnlyAlertOnce keeps repeated posts from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered before any request is handled, so the whole queue runs in the foreground.
        startForeground(R.id.audio_download_notification, cacheNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = BROADCAST_SAVED;
        try {
            if (map == null) {
                // A missing map takes the same path as a failed write, so the sender gets an ERROR
                // broadcast rather than a crash.
                throw new IOException("No cache map for " + filename);
            }
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification once the queue is done.
        stopForeground(true);
        super.onDestroy();
    }
}
