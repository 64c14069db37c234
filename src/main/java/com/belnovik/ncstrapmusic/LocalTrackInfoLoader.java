/*
 * Opens the asset's byte range with MediaMetadataRetriever on a background thread and reads the
 * tags through RemoteTrackInfoLoader's helper. It then reports them, or null on failure, to the
 * listener on the main thread.
 */
package com.belnovik.ncstrapmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags from its asset.
 */
public class LocalTrackInfoLoader extends ImageLoadTask<AssetFileDescriptor, String[]> {

    private final TrackInfoListener listener;

    public LocalTrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. It is closed in finally whether or not the tags could
        // be read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return RemoteTrackInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteTrackInfoLoader.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        RemoteTrackInfoLoader.report(listener, tags);
    }
}
