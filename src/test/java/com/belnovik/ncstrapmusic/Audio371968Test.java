/*
 * Screen tests for the Audio371968 radio screen, whose list holds a live stream, a remote file and
 * the tracks named by the M3U playlist on the local server at port 8000. The overrides feed the
 * shared ScreenJobs checks. The added tests cover refresh, stream stats, remote tags, switching
 * tracks while paused, the alarm-sound refusal for a stream, and the up arrow. The inherited
 * server field serves the remote files and the stream's stats page.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio371968Test extends ScreenJobs {

    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio371968.class;
    }

    @Override
    String title() {
        return "Trap Radio";
    }

    /**
     * The live stream, the remote file and the three tracks the server's M3U playlist lists.
     */
    @Override
    int trackCount() {
        return 5;
    }

    @Override
    String rowShareText() {
        // The share text marks the row as remote and appends its URL.
        return "Listening to Low End (remote) http://localhost:8000/track2.ogg";
    }

    @Override
    String playingShareText() {
        return "Listening to Low End (remote) http://localhost:8000/track2.ogg";
    }

    @Override
    int fileRow() {
        // Row 1 is the remote file, whose tags are read through the context menu in the tests
        // below.
        return 1;
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view, the spinner. Running the
        // host to completion removes it and leaves the expanded five-item playlist saved.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio371968_PlaylistManager.getStatus(activity));
        assertEquals(5, Audio371968_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void theLiveStreamsInfoShowsItsServersStats() throws Exception {
        // Row 0 is the live stream, so its info view shows text built from the server's stats page
        // and leaves the artist field empty.
        contextMenu(0, 6);
        assertEquals("Trap Radio Live", trackInfo(R.id.title_text));
        String stats = trackInfo(R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Server is online"));
        assertTrue(stats, stats.contains("Max listeners: 32"));
        assertTrue(stats, stats.endsWith("Bitrate: 64 kbps"));
        assertEquals("", trackInfo(R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatsPageWasBadIsNotAskedAgain() throws Exception {
        // The shared server is stopped so that port 8000 can be bound again by a server whose
        // stats page returns an ICY 404 body under HTTP status 200. The counter records how often
        // that page is fetched.
        server.stop();
        AtomicInteger requests = new AtomicInteger();
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        bad.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = "ICY 404 Resource Not Found".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        bad.start();
        try {
            contextMenu(0, 6);
            assertEquals("Trap Radio Live", trackInfo(R.id.title_text));
            assertEquals("", trackInfo(R.id.shoutcast_text));
            // Opening the stream's info a second time still shows the title, and the counter stays
            // at 1. This proves that the bad stats result was remembered instead of requested
            // again.
            contextMenu(0, 6);
            assertEquals("Trap Radio Live", trackInfo(R.id.title_text));
            assertEquals(1, requests.get());
        } finally {
            // Frees port 8000 even when an assertion fails.
            bad.stop(0);
        }
    }

    @Test
    public void aRemoteFilesInfoShowsItsTags() throws Exception {
        contextMenu(1, 6);
        assertEquals("Low End", trackInfo(R.id.title_text));
        assertEquals("Trap Unit", trackInfo(R.id.artist_text));
        assertEquals("2020", trackInfo(R.id.year_text));
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRowsTrack() {
        playRow(1);
        tap(R.id.pause);
        playRow(2);
        // The service's private player field is read by reflection to check which URL it was
        // given. Row 2 maps to track1.ogg on the local server.
        MediaPlayer player = ReflectionHelpers.getField(host.audioService, "player");
        assertEquals(DataSource.toDataSource("http://localhost:8000/track1.ogg"), shadowOf(player).getDataSource());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void theLiveStreamCannotBeASound() {
        // Storage permission and the WRITE_SETTINGS app op are granted so that choosing entry 3,
        // set as alarm sound, reaches the stream check rather than stopping at a permission
        // request.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((android.app.AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                        android.app.AppOpsManager.MODE_ALLOWED);
        contextMenu(0, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theUpArrowLeadsToTheParentScreen() {
        // The up-arrow bit is set here, and pressing home starts Audio371446 as the parent and
        // finishes this activity.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio371446.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
