/*
 * Handles one request at a time. It copies a track from the app's assets or from a remote address
 * into a new MediaStore audio entry, then sets that entry as the default sound of the requested
 * type. onHandleIntent checks the track and builds the outcome broadcast. addSound fills in the
 * entry's columns, opens the source, inserts the entry and copies the bytes into it. Any
 * IOException or RuntimeException along the way, including a missing track, turns the broadcast
 * into ERROR. Either way, exactly one local broadcast is sent for each request.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track is added to the
 * MediaStore as that kind, in the public folder of that kind, and set with RingtoneManager.
 * The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.belnovik.ncstrapmusic.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.belnovik.ncstrapmusic.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The sound type defaults to ringtone when the intent does not give one.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        // Receivers whose filter does not list the default category will not get the outcome.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Tracks without an address, and live streams, are rejected before anything is opened
            // or written.
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException("No track to set");
            }
            // The default is set only after addSound has returned the new entry's Uri, so a failed
            // copy leaves the current default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(item, folder, type));
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track to the MediaStore as a sound of the type, in the public folder of that kind,
     * and copies the track into it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // The name is the address after its last slash, with each character outside letters,
        // digits, dot, underscore and hyphen replaced by an underscore. For example, "My
        // Song!.mp3" becomes "My_Song_.mp3". An address with no slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Alarms go under Alarms and notifications under Notifications; any other type goes under
        // Ringtones.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // At most one of the three flags is true, matching the requested type; a type other than
        // these three sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        HttpURLConnection connection = null;
        InputStream in;
        // The source is opened before the MediaStore entry is inserted, so a track that cannot be
        // reached or found fails before any entry is made.
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Both timeouts are 15 seconds, so a stalled server ends in an IOException rather than
            // holding up the request queue.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        } else {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        try {
            // A null Uri means the MediaStore refused the entry; it is raised as an IOException so
            // that the request ends as ERROR.
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            OutputStream out = resolver.openOutputStream(sound);
            try {
                // Copies in chunks of up to 16384 bytes until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return sound;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String mimeType(String name) {
        // Matched by extension, ignoring case: "TONE.OGG" gives audio/ogg, ".wav" gives audio/wav,
        // and any other name, including one with no extension, gives audio/mpeg.
        String lower = name.toLowerCase();
        return lower.endsWith(".ogg") ? "audio/ogg" : lower.endsWith(".wav") ? "audio/wav" : "audio/mpeg";
    }
}
