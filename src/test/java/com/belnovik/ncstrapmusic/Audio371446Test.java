/*
 * Screen tests for the Audio371446 activity, which plays bundled tracks. The overrides hand the
 * shared checks inherited from ScreenJobs this screen's class, title, row count, share texts and
 * file row. The added tests read tags through the track info dialog and cover a tag read that
 * fails.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio371446Test extends ScreenJobs {

    @Override
    Class<? extends AndromoActivity> screen() {
        // The screen under test, which the inherited setup starts as the activity the tests use.
        return Audio371446.class;
    }

    @Override
    String title() {
        return "Trap Tracks";
    }

    @Override
    int trackCount() {
        return 3;
    }

    @Override
    String rowShareText() {
        return "Listening to Low End";
    }

    @Override
    String playingShareText() {
        return "Listening to Low End";
    }

    @Override
    int fileRow() {
        return 2;
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheBundledFile() throws Exception {
        // Opens the context menu on row 0 and picks entry 6, the entry that leads to the track
        // info view read by trackInfo.
        contextMenu(0, 6);
        assertEquals("Night Drive", trackInfo(R.id.title_text));
        assertEquals("Trap Unit", trackInfo(R.id.artist_text));
        assertEquals("Bass Lines", trackInfo(R.id.album_text));
        assertEquals("2019", trackInfo(R.id.year_text));

        assertEquals("A slow sine bass.", trackInfo(R.id.description_text));
        // A bundled file has no server stats, so the stream stats field stays empty.
        assertEquals("", trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void aFailedTrackInfoLoadEndsTheProgressDialogWithAMessage() throws Exception {
        // The stubbed exception is keyed to the exact descriptor, offset and length that the asset
        // for track2.ogg opens with, so only the tag read for that file fails.
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio371446/track2.ogg");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("not audio"));
        contextMenu(1, 6);
        // The info load runs off the calling thread, so the host runs queued work until the
        // failure toast appears.
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Dialog id 3 no longer being present shows that the progress dialog was dismissed on
        // failure. No AlertDialog with track info is shown in its place.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void hasNoUpArrowAsTheParentScreenItself() {
        // Masking the display options with DISPLAY_HOME_AS_UP isolates the up-arrow bit. The bit
        // is clear because this screen is the one the radio screen's up arrow returns to.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
