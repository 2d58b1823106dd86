/*
 * Tests Playlist under Robolectric: moving through tracks in each repeat mode, shuffle order, and
 * building a list from four string arrays. playlistOf builds lists through PlaylistExpander.expand
 * from generated names. withArrays feeds addTracks through a Context whose Resources return test
 * arrays by id. Tests set repeatMode and shuffleMode directly, then call shuffle, setCurrentIndex,
 * next and previous in the order each case needs.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** Resources that answer getStringArray from the map, as they would a screen's R.array ids. */
    static Resources withArrays(Map<Integer, String[]> arrays) {
        Resources real = RuntimeEnvironment.getApplication().getResources();
        // Built on the real application's assets, metrics and configuration so other lookups still
        // work; only getStringArray answers from the map.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // An id absent from the map gives null, as Map.get does.
                return arrays.get(id);
            }
        };
    }

    private static Playlist playlistOf(int count) {
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        // The names array fills three of the four arrays, so getEntry(i) is "track" + i + ".ogg",
        // and every type is "asset".
        return new Playlist.PlaylistExpander("Audio215078/playlist", "Tracks").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlistOf(3);
        // With no track yet current, the first manual next lands on index 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Without repeat, next at the last index, 2, returns false and leaves the index at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 0 on an automatic advance, but a manual next still moves on to
        // 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemOnce() {
        Playlist playlist = playlistOf(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The loop ends when next returns false, after the last track in shuffled order; a
        // repeated index would fail the add.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(20, played.size());
        // Shuffling reorders play order only; entries keep their original indexes.
        for (int i = 0; i < 20; i++) {
            assertEquals("track" + i + ".ogg", playlist.getEntry(i));
        }
    }

    @Test
    public void aTrackPickedOrCurrentUnderShuffleLeadsAndEveryOtherPlaysOnceAfterIt() {
        Playlist playlist = playlistOf(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int run = 0; run < 40; run++) {
            int picked = run % 4;
            // Runs alternate in blocks of four between shuffling before and after the pick, while
            // picked cycles 0 to 3.
            if (run % 8 < 4) {
                playlist.shuffle();
                playlist.setCurrentIndex(picked);
            } else {
                playlist.setCurrentIndex(picked);
                playlist.shuffle();
            }
            // The picked track counts as played, so next must give the other three once each.
            Set<Integer> played = new HashSet<>(Set.of(picked));
            while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                assertTrue(played.add(playlist.getCurrentIndex()));
            }
            assertEquals(4, played.size());
        }
    }

    @Test
    public void addTracksListsTheIndexesAllFourArraysHave() {
        // Files and types hold three entries but titles only two, so two tracks are expected.
        Resources arrays = withArrays(Map.of(1, new String[] {"a.ogg", "http://127.0.0.1/b.mp3", "c.ogg"},
                2, new String[] {"A", "B"}, 3, new String[] {"a", "b", "c"}, 4, new String[] {"asset", "stream", "asset"}));
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        };
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = "Audio215082/playlist_692089_672437_215082";
        Playlist playlist = expander.addTracks(context, 1, 2, 3, 4).build();
        assertEquals(2, playlist.size());
        // The folder is the storage key's part before its first slash.
        assertEquals("Audio215082", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertTrue(playlist.getItem(1).hasLink());
        assertFalse(Playlist.isExpandable(context, 4, 1));
    }
}
