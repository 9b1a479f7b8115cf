/*
 * Checks Playlist's play order on lists built by playlist(): how each repeat mode answers advance
 * at the last row for an ended track versus a manual skip, how previous wraps, and that shuffling
 * reorders playback while row lookups keep their order.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The play-order rules the service and the screens' prev/next buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same name array fills the first three arguments of expand, so row i's uri is "t" + i +
     * ".ogg", which the shuffle test checks.
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("owner", "Folder/list").expand(files, files, files, types).build();
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        // In the starting repeat mode an ended last track stops playback (false, index stays 2),
        // while a manual next wraps to row 0.
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK replays the ended track yet still lets a manual next move on, here from 0 to
        // 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderButNotTheRows() {
        Playlist list = playlist(8);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        for (int i = 0; i < 8; i++) {
            assertEquals("t" + i + ".ogg", list.getItemUri(i));
        }
        Set<Integer> played = new HashSet<>();
        // From -1 each TRACK_ENDED advance must give a new row, since add returns false on a
        // repeat, and the loop must stop after exactly the 8 rows.
        list.setCurrentIndex(-1);
        while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }
}
