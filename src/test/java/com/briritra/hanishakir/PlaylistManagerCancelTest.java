/*
 * Runs the CANCEL cases for every screen in PlaylistManagerTest's list. The media server is
 * stopped so the port can be taken by a server that accepts the feed request and never replies.
 * The first test cancels while that request is open, using Host's service delivery. The second
 * drives one manager instance by hand, so the order CANCEL, EXPAND, LOAD is exact.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * CANCEL while a manager fetches a podcast feed (the fetch hangs on a server that never answers),
 * and before a queued EXPAND starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerCancelTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return PlaylistManagerTest.screens();
    }

    final String screen;

    public PlaylistManagerCancelTest(String screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void stopMediaServer() throws Exception {
        Host.stopMediaServer();
    }

    @Test
    public void cancelDuringExpandReportsCancelledExpanding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.briritra.hanishakir." + screen + ".PlaylistManager.";
        String extra = PlaylistManagerTest.EXTRA;
        Host.Broadcasts broadcasts = new Host.Broadcasts(app, prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_EXPANDED");
        // Sets an empty playlist as the manager's current one before EXPAND.
        PlaylistManagerTest.holder(screen, true).invoke(null, new Playlist.PlaylistExpander(screen, screen + "/playlist").build());
        // The feed fetch connects to this server and gets no reply, so EXPAND is still running
        // when CANCEL arrives.
        try (ServerSocket silent = Host.silentServer()) {
            // Audio584653's arrays hold a feed entry after three tracks.
            PlaylistManagerTest.send(new Intent(prefix + "action.EXPAND", null, app, PlaylistManagerTest.manager(screen))
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio584653_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio584653_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio584653_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio584653_track_types)
                    .putExtra(extra + "FILENAME", screen + "_playlist.json"));
            // Returns once the manager has connected; if it has not connected within 20 s, a
            // SocketTimeoutException fails the test. The connection stays open while CANCEL is
            // delivered and closes after it.
            try (Socket feedRequest = silent.accept()) {
                PlaylistManagerTest.send(new Intent(prefix + "action.CANCEL", null, app, PlaylistManagerTest.manager(screen)));
            }
        }
        // await returns null if no ERROR arrives within 20 s.
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(extra + "STATUS"));
    }

    @Test
    public void cancelBeforeAQueuedExpandStartsEndsItCancelledOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.briritra.hanishakir." + screen + ".PlaylistManager.";
        String extra = PlaylistManagerTest.EXTRA;
        Host.Broadcasts broadcasts = new Host.Broadcasts(app, prefix + "broadcast.ERROR");
        PlaylistManagerTest.holder(screen, true).invoke(null, new Playlist.PlaylistExpander(screen, screen + "/playlist").build());
        // One instance takes the CANCEL, then the EXPAND queued behind it, then a LOAD without a
        // file name whose ERROR_LOADING tells that the EXPAND is done.
        ServiceController<? extends Service> manager = Robolectric.buildService(PlaylistManagerTest.manager(screen)).create();
        // These intents need no component because they go to this controller directly; start ids
        // 1, 2 and 3 fix their order.
        manager.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 1);
        // Uses the same arrays as the first test, so the feed entry is part of this EXPAND.
        manager.withIntent(new Intent(prefix + "action.EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio584653_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio584653_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio584653_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio584653_track_types)).startCommand(0, 2);
        manager.withIntent(new Intent(prefix + "action.LOAD")).startCommand(0, 3);
        // Waits for at least two ERROR broadcasts; the exact list below fails if
        // CANCELLED_EXPANDING appears twice or ERROR_LOADING is missing.
        Host.runUntil(() -> broadcasts.received.size() > 1);
        List<String> statuses = new ArrayList<>();
        for (Intent error : broadcasts.received) {
            statuses.add(error.getStringExtra(extra + "STATUS"));
        }
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "ERROR_LOADING"), statuses);
    }
}
