package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void saveThenLoadGivesFresh() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.BuiltInPlaylistBuilder builder = new Playlist.BuiltInPlaylistBuilder(app);
        builder.id = "Audio371446/playlist_838868_750743_371446";
        Audio371446_PlaylistManager.setPlaylist(builder.fromResources(app, R.array.Audio371446_track_files,
                R.array.Audio371446_track_titles, R.array.Audio371446_track_descriptions, R.array.Audio371446_track_types).build());
        Intent save = new Intent("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.action.SAVE", null, app, Audio371446_PlaylistManager.class);
        save.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", "t.json");
        Robolectric.buildIntentService(Audio371446_PlaylistManager.class, save).create().handleIntent();
        assertEquals(PlaylistStatus.SAVED, Audio371446_PlaylistManager.getStatus(app));
        Audio371446_PlaylistManager.setPlaylist(null);
        Robolectric.buildIntentService(Audio371446_PlaylistManager.class, Audio371446_PlaylistManager.createLoadIntent(app, "t.json")).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Audio371446_PlaylistManager.getStatus(app));
        assertNotNull(Audio371446_PlaylistManager.getPlaylist());
        assertEquals(3, Audio371446_PlaylistManager.getPlaylist().size());
    }
}
