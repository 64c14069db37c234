/*
 * Reads title, artist, album and year from a remote address with a MediaMetadataRetriever, and
 * hands them on to a TrackInfoListener. doInBackground opens the first address and returns the
 * four tags, or null when the retriever fails; onPostExecute passes that result to report.
 * readTags, release and report are static and package-visible, so other code can reuse the same
 * reading and reporting steps.
 */
package com.belnovik.ncstrapmusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its address.
 */
public class RemoteTrackInfoLoader extends ImageLoadTask<String, String[]> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent with the request. A source the retriever cannot open
            // throws a RuntimeException, which is turned into a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }

    /**
     * Title, artist, album and year, each "" when the file has none.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order of the keys fixes the order of the array, which report unpacks by index 0 to
        // 3.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int index = 0; index < keys.length; index++) {
            String value = retriever.extractMetadata(keys[index]);
            tags[index] = value != null ? value : "";
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Failures are caught here because an exception thrown from the finally block in
        // doInBackground would replace the tags or null being returned.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    static void report(TrackInfoListener listener, String[] tags) {
        // null means the read failed. Any other array is expected to hold at least four entries,
        // as readTags makes it.
        if (tags == null) {
            listener.onTrackInfoFailed();
        } else {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
