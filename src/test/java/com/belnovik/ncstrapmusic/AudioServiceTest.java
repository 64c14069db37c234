/*
 * Tests of AudioService playback on the host's bundled three-track playlist and on a remote track,
 * using Robolectric's media player shadow. Intents carry the track index, the host runs the work,
 * and the latest state broadcast gives the state as text. They cover the foreground notification,
 * advancing by repeat mode when a track ends, playback errors, and a request that names a playlist
 * not yet loaded.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Captures state, error and now-playing text broadcasts, so the tests can read the latest of
     * each.
     */
    private final AppHost host = new AppHost().listen(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
            AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    private final AudioService service = host.audioService;


    /**
     * Stop requests pass -1 because they need no track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        host.app.startService(intent);
        host.run();
    }

    private String lastState() {
        return host.last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    @Test
    public void playsABundledTrackInTheForegroundUntilStopped() {
        // Index 1 of the bundled playlist is "Low End", and the shadow player reports a 3000 ms
        // duration.
        service.setPlaylist(host.bundled());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals("Low End", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent reopens Audio371446 and carries the fromNotification
        // flag.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio371446.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatEndsAdvancesByTheRepeatMode() {
        Playlist playlist = host.bundled();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // Idling the main looper for 3100 ms passes the 3000 ms duration, so the track completes.
        // With ONE_TRACK the playlist stays on index 2 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // With OFF, the next completion ends in the Stopped state.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Stopped", lastState());

        // With ALL_TRACKS, completing index 2, the last of three tracks, wraps around to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReportedAndCounted() {
        // The shadow throws for this URL when the data source is set, so playback fails. The
        // service counts one error, reports Stopped and names the track's title in the error
        // message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/gone.ogg"), new IOException("not found"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio371968/remote", "Remote");
        service.setPlaylist(builder.withTracks(new String[]{"http://localhost:8000/gone.ogg"}, new String[]{"Gone"},
                new String[]{""}, new String[]{"audio"}).build());
        send(service.getPlayAction(), 0);
        assertEquals(1, service.errorCount);
        assertEquals("Stopped", lastState());
        assertTrue(host.last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Gone"));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerAndPlaysTheTitledTrack() {
        // The bundled playlist is saved to a file first, so the PendingIntent passed below has
        // something to load.
        Audio371446_PlaylistManager.setPlaylist(host.bundled());
        Intent save = new Intent("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.action.SAVE", null, host.app, Audio371446_PlaylistManager.class);
        save.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", "Audio371446_playlist.json");
        host.app.startService(save);
        host.run();

        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        // The request names a playlist that is not current, with index 0 but the title "Hi Hats".
        // After loading through the manager the service plays index 2, the track with that title,
        // so the title decides the track.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio371446/playlist_838868_750743_371446");
        play.putExtra(AudioService.EXTRA_TITLE, "Hi Hats");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 7,
                Audio371446_PlaylistManager.createLoadIntent(host.app, "Audio371446_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.run();
        assertEquals("Hi Hats", service.getNowPlayingText());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
