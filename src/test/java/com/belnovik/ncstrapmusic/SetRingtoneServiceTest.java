package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final AppHost host = new AppHost().listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio371446");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void copiesABundledTrackAndMakesItTheDefaultAlarm() throws Exception {
        set(new AudioItem("track3.ogg", "Hi Hats", "", AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_ALARM);
        Intent done = host.last(SetRingtoneService.BROADCAST_RINGTONE_SET);
        assertNotNull(done);
        Uri sound = Uri.parse(done.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File(AppHost.TRACKS, "track3.ogg").toPath()), copy.readAllBytes());
        }
    }

    @Test
    public void aLiveStreamOrMissingTrackIsAnError() {
        set(new AudioItem("http://localhost:8000/live", "Live", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
        assertNotNull(host.last(SetRingtoneService.BROADCAST_ERROR));
        set(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_NOTIFICATION);
        assertNull(host.last(SetRingtoneService.BROADCAST_RINGTONE_SET));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
