/*
 * Drives SetRingtoneService directly, through the start intent a screen would send, and checks its
 * result broadcasts and the stored default sounds for tracks it cannot use.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Listens for both result broadcasts so that host.last can return the newest of each.
     */
    private final AppHost host = new AppHost().listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio371446");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // host.run() lets the service finish before the test reads its broadcasts.
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void aLiveStreamOrMissingTrackIsAnError() {
        set(new AudioItem("http://localhost:8000/live", "Live", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
        assertNotNull(host.last(SetRingtoneService.BROADCAST_ERROR));
        set(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_NOTIFICATION);
        // A missing file gives no success broadcast and leaves the notification sound unset.
        assertNull(host.last(SetRingtoneService.BROADCAST_RINGTONE_SET));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
