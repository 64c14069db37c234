package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final AppHost host = new AppHost();

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = host.bundled();
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEveryTrackOnce() {
        Playlist playlist = host.bundled();
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int step = 0; step < 2; step++) {
            played.add(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        }
        assertEquals(3, played.size());
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void comparesCopiesByIdTracksAndCurrentTrack() {
        Playlist first = host.bundled();
        Playlist second = host.bundled();
        assertTrue(first.isSameAs(second));
        assertTrue(first.matches(second));
        second.setCurrentIndex(1);
        assertFalse(first.matches(second));
        assertEquals(1, second.indexOf(first.getItem(1)));
        assertEquals(2, second.indexOfUri("track3.ogg"));
    }
}
