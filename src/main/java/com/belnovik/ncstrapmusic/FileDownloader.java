/*
 * Downloads run one at a time on the IntentService worker thread. Cancel requests are recorded at
 * once in onStartCommand into a concurrent map, which the worker checks before it starts and after
 * every read. A download writes to a ".part" file beside the target and renames it into place only
 * after the whole body has arrived, so the target path gets only complete files from here. Every
 * outcome goes out as a local broadcast built by send(), which copies the request's extras so
 * receivers can tell which request it answers.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address to one path at a time, for AudioCacheService. Each broadcast carries the
 * request's extras back. A CANCEL for an address stops its download, running or queued, if the
 * cancel is newer than the request.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.belnovik.ncstrapmusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.belnovik.ncstrapmusic.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.belnovik.ncstrapmusic.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.belnovik.ncstrapmusic.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.belnovik.ncstrapmusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.belnovik.ncstrapmusic.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belnovik.ncstrapmusic.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.belnovik.ncstrapmusic.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.belnovik.ncstrapmusic.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.belnovik.ncstrapmusic.extra.ERROR_MESSAGE";

    /**
     * Address to the time of its latest cancel.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, because queued intents reach onHandleIntent only after the running one.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // A cancel with no timestamp is stamped with the time now, so it stops every
                // request made up to this moment.
                cancels.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued as usual; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long requested) {
        Long cancelled = cancels.get(from);
        // A cancel wins only if it is at least as new as the request. A request stamped 1000 is
        // stopped by a cancel at 1000 or 1200, but a later request at 1500 after a cancel at 1200
        // goes ahead.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any recorded cancel for its address stops
        // it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(from, requested)) {
            send(intent, BROADCAST_CANCELLED);
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing file is reported as downloaded with no network access.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            send(intent, BROADCAST_DOWNLOADED);
            return;
        }
        // Bytes go to a sibling .part file until the body is complete.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            // Parameters after ';' are dropped and the case is folded, so "Audio/MPEG; charset=x"
            // is compared as "audio/mpeg". A missing type compares as an empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + from);
            }
            send(intent, BROADCAST_DOWNLOADING);
            // This is -1 when the server sends no length. Then done never equals total, and
            // progress is reported only every 64 KiB.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read of up to 16 KiB, so a cancel takes effect
                    // within one buffer. The partial file is removed before CANCELLED is sent, and
                    // the finally blocks still close the streams and disconnect.
                    if (isCancelled(from, requested)) {
                        out.close();
                        part.delete();
                        send(intent, BROADCAST_CANCELLED);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most once per 64 KiB plus once at the end. With a total
                    // of 200000 and full 16384-byte reads, reports go out at 65536, 131072, 196608
                    // and 200000.
                    if (done - lastReport >= 65536 || done == total) {
                        lastReport = done;
                        Intent progress = new Intent(BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(intent, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename makes the finished file appear at the target path in one step. A failed
            // rename is reported as an error.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            send(intent, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            part.delete();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            send(intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent request, String action) {
        send(request, new Intent(action));
    }

    /**
     * Sends the broadcast with the request's extras under its own.
     */
    private void send(Intent request, Intent broadcast) {
        // Only the action of the given broadcast is reused. Its extras are added last, so they
        // replace request extras that have the same key.
        Intent intent = new Intent(broadcast.getAction());
        // Because an intent's categories must all appear in a filter, only receivers whose filter
        // lists the default category get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtras(broadcast);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
