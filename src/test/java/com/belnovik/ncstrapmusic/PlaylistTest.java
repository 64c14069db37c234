/*
 * Unit tests of Playlist navigation: how advance picks the next index for each repeat mode,
 * shuffle mode and reason, how previous steps back, and how two playlists built from the same
 * bundled data compare and look up tracks. Each test builds its own playlist, so mode changes and
 * current indexes never carry over between tests.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final AppHost host = new AppHost();

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = host.bundled();
        playlist.setCurrentIndex(2);
        // Index 2 is the bundled playlist's last track: when a track ends there with repeat off,
        // advance gives -1, while a manual next wraps to 0.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one replays index 0 when the track ends, but a manual next still moves on, to 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // From 0, previous wraps back to the last index, 2.
        assertEquals(2, playlist.previous());
    }

    /**
     * A playlist of so many tracks that no shuffle keeps their order, or a track's place, by chance.
     */
    private static Playlist manyTracks() {
        List<AudioItem> tracks = new ArrayList<>();
        for (int index = 0; index < 30; index++) {
            tracks.add(new AudioItem("track" + index + ".ogg", "Track " + index, "", AudioItem.TrackType.AUDIO));
        }
        return new Playlist("Audio371446/many", tracks);
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceFromTheCurrentOneInAShuffledOrder() {
        for (int current = 0; current < 30; current++) {
            Playlist playlist = manyTracks();
            playlist.playlistMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.setCurrentIndex(current);
            List<Integer> played = new ArrayList<>();
            // Starts with the current index itself and collects indexes until advance gives -1,
            // which ends the run.
            for (int next = current; next != -1; next = playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                played.add(next);
            }
            assertEquals(30, new HashSet<>(played).size());
            // For current 29 the sequential rest is just [29] against 30 played indexes, so only
            // the earlier starts really test the order.
            assertNotEquals(IntStream.range(current, 30).boxed().collect(Collectors.toList()), played);
        }
    }

    @Test
    public void sequentialModePlaysInTrackOrderAfterAShuffle() {
        Playlist playlist = manyTracks();
        playlist.playlistMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        int current = playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        for (int step = 1; step < 30; step++) {
            assertEquals((current + step) % 30, playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        // After 29 manual steps the playlist stands at (current + 29) % 30, so previous gives one
        // less, wrapping below 0.
        assertEquals((current + 28) % 30, playlist.previous());
    }

    @Test
    public void comparesCopiesByIdTracksAndCurrentTrack() {
        Playlist first = host.bundled();
        Playlist second = host.bundled();
        assertTrue(first.isSameAs(second));
        assertTrue(first.matches(second));
        second.setCurrentIndex(1);
        assertFalse(first.matches(second));
        // indexOf finds an item taken from the other copy at the same place, and indexOfUri maps
        // track3.ogg to index 2.
        assertEquals(1, second.indexOf(first.getItem(1)));
        assertEquals(2, second.indexOfUri("track3.ogg"));
    }
}
