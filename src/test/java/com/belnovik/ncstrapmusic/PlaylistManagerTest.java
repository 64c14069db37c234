/*
 * Tests of the per-screen playlist manager services. They are driven by intents whose actions
 * carry the screen's prefix and whose extras share one prefix. Results are read from each
 * manager's static status and playlist and from captured broadcasts. They cover save and load
 * against a maximum age, unreadable files, expanding the remote entry from the local server's M3U,
 * and cancellation.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX_446 = "com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.";
    private static final String PREFIX_968 = "com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.";
    private static final String EXTRA = "com.belnovik.ncstrapmusic.PlaylistManager.extra.";

    /**
     * Captures the broadcasts of both managers that the tests check. A null from host.last means
     * that broadcast was never sent.
     */
    private final AppHost host = new AppHost().listen(PREFIX_446 + "broadcast.PLAYLIST_LOADED", PREFIX_446 + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX_446 + "broadcast.PLAYLIST_SAVED", PREFIX_968 + "broadcast.PLAYLIST_EXPANDED", PREFIX_968 + "broadcast.ERROR",
            PREFIX_968 + "broadcast.PLAYLIST_LOADED");
    /**
     * Started by only one test, so the cleanup stops it only when set.
     */
    private StreamServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }


    /**
     * maxAge is given in milliseconds; the tests pass 86400000 for one day.
     */
    private void load(String filename, long maxAge) {
        Intent load = new Intent(PREFIX_446 + "action.LOAD", null, host.app, Audio371446_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(load);
        host.run();
    }

    private void save(String filename) {
        Intent save = new Intent(PREFIX_446 + "action.SAVE", null, host.app, Audio371446_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", filename);
        host.app.startService(save);
        host.run();
    }

    @Test
    public void savesAndLoadsThePlaylistWhileItIsFresh() {
        Playlist playlist = host.bundled();
        playlist.setCurrentIndex(2);
        Audio371446_PlaylistManager.setPlaylist(playlist);
        save("saved.json");
        assertEquals(PlaylistStatus.SAVED, Audio371446_PlaylistManager.getStatus(host.app));
        assertTrue(host.last(PREFIX_446 + "broadcast.PLAYLIST_SAVED") != null);

        // Clearing the static playlist means the playlist checked afterwards must come from the
        // file. A file just saved is within one day, so the status is FRESH.
        Audio371446_PlaylistManager.setPlaylist(null);
        load("saved.json", 86400000L);
        assertEquals(PlaylistStatus.FRESH, Audio371446_PlaylistManager.getStatus(host.app));
        Playlist loaded = Audio371446_PlaylistManager.getPlaylist();
        assertTrue(loaded.matches(playlist));
        assertEquals("Night Drive", loaded.getItem(0).title);
        assertEquals(playlist.id, host.last(PREFIX_446 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void anOldOrMissingFileIsNotLoaded() throws IOException {
        Audio371446_PlaylistManager.setPlaylist(host.bundled());
        save("old.json");
        File file = host.app.getFileStreamPath("old.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The saved timestamp is rewritten to two days ago. That is older than the one-day
            // limit, so the load reports STALE and names that status in the not-loaded broadcast.
            out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)).getBytes("UTF-8"));
        }
        load("old.json", 86400000L);
        assertEquals(PlaylistStatus.STALE, Audio371446_PlaylistManager.getStatus(host.app));
        assertEquals("STALE", host.last(PREFIX_446 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist gives NOT_FOUND rather than an error.
        load("missing.json", 86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio371446_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aFileThatIsNotAPlaylistEndsInALoadError() throws IOException {
        try (FileOutputStream out = host.app.openFileOutput("Audio371968_playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Contents that are not a playlist give ERROR_LOADING, not an age-based status.
        load("Audio371968_playlist.json", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio371446_PlaylistManager.getStatus(host.app));
        assertEquals("ERROR_LOADING", host.last(PREFIX_446 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The same bad file loaded by the Audio371968 manager sets that manager's own status,
        // since each manager keeps its status separately.
        host.app.startService(Audio371968_PlaylistManager.createLoadIntent(host.app, "Audio371968_playlist.json"));
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio371968_PlaylistManager.getStatus(host.app));
    }

    private void expand968() {
        // A built-in playlist with only the id is set as loaded. The expand intent then names the
        // resource arrays of tracks and asks for a save after expanding.
        Playlist.BuiltInPlaylistBuilder shell = new Playlist.BuiltInPlaylistBuilder(host.app);
        shell.id = "Audio371968/playlist_838868_750743_371968";
        Audio371968_PlaylistManager.setLoadedPlaylist(shell.build());
        Intent expand = new Intent(PREFIX_968 + "action.EXPAND", null, host.app, Audio371968_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio371968_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio371968_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio371968_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio371968_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Audio371968_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(expand);
        host.run();
    }

    @Test
    public void expandsTheRemotePlaylistEntryIntoItsTracksAndSavesThem() throws IOException {
        server = StreamServer.start(8000, AppHost.TRACKS);
        expand968();
        assertTrue(host.last(PREFIX_968 + "broadcast.PLAYLIST_EXPANDED") != null);
        Playlist expanded = Audio371968_PlaylistManager.getLoadedPlaylist();
        // The remote entry expands into the tracks listed on the server, giving five items with
        // track3.ogg last, and the result is saved to the named file.
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:8000/track3.ogg", expanded.getItemUri(4));
        assertEquals(PlaylistStatus.SAVED, Audio371968_PlaylistManager.getStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio371968_playlist.json").exists());
    }

    @Test
    public void anUnreachablePlaylistServerFailsTheExpansion() {
        // No server is started here, so fetching the playlist fails. The manager reports
        // ERROR_EXPANDING and never sends the expanded broadcast.
        expand968();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio371968_PlaylistManager.getStatus(host.app));
        assertEquals("ERROR_EXPANDING", host.last(PREFIX_968 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(host.last(PREFIX_968 + "broadcast.PLAYLIST_EXPANDED") == null);
    }

    @Test
    public void cancelStopsALoadThatWaitsBehindIt() {
        // The cancel is queued before the load, and both run in that order. The waiting load ends
        // as CANCELLED_LOADING and sends no loaded broadcast.
        host.app.startService(new Intent(PREFIX_968 + "action.CANCEL", null, host.app, Audio371968_PlaylistManager.class));
        host.app.startService(Audio371968_PlaylistManager.createLoadIntent(host.app, "any.json"));
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio371968_PlaylistManager.getStatus(host.app));
        assertNull(host.last(PREFIX_968 + "broadcast.PLAYLIST_LOADED"));
    }
}
