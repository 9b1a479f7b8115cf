/*
 * Runs every test once per screen. Each screen has its own playlist manager service, found by
 * class name, with actions and broadcasts named after the screen and extras shared by all screens.
 * Intents go through startService and Host.deliverServices, so they run in this thread. Results
 * are read from local broadcasts recorded for each test and from the manager's static current
 * playlist, reached by reflection. The media server serves the feed episodes that EXPAND pulls in.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Each screen's playlist manager, driven by the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names have no screen part, unlike the action and broadcast names.
     */
    static final String EXTRA = "com.briritra.hanishakir.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The screen names also name the manager classes and resources, and the cancel tests reuse
        // this list.
        return Arrays.asList(new Object[][] {{"Audio584652"}, {"Audio584653"}, {"Audio584657"}, {"Audio584658"},
                {"Audio584661"}, {"Audio584663"}, {"Audio584665"}, {"Audio584668"}, {"Audio584670"}, {"Audio584671"}});
    }

    final String screen;
    final String prefix;
    final String file;
    Application app;
    Host.Broadcasts broadcasts;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For Audio584652 the LOAD action becomes
        // com.briritra.hanishakir.Audio584652.PlaylistManager.action.LOAD.
        this.prefix = "com.briritra.hanishakir." + screen + ".PlaylistManager.";
        this.file = screen + "_playlist.json";
    }

    @BeforeClass
    public static void startMediaServer() throws Exception {
        // Started once for the whole class; a server already answering on the port is reused.
        Host.startMediaServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new receiver for each test, registered with the Application Robolectric made for that
        // test.
        broadcasts = new Host.Broadcasts(app, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> manager(String screen) throws ClassNotFoundException {
        // For example, Audio584653 gives com.briritra.hanishakir.Audio584653_PlaylistManager; a
        // screen without such a class fails with ClassNotFoundException.
        return (Class<? extends Service>) Class.forName("com.briritra.hanishakir." + screen + "_PlaylistManager");
    }

    /** The manager's static holder of its current playlist: the getter, or the setter when asked. */
    static Method holder(String screen, boolean setter) throws ClassNotFoundException {
        // Takes the first static method of the right shape, and declared-method order is
        // unspecified, so this relies on each manager having one such getter and one such setter.
        for (Method method : manager(screen).getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (setter
                    ? method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no playlist holder in " + screen);
    }

    static void send(Intent intent) throws ClassNotFoundException {
        // startService only queues the intent; deliverServices then runs onStartCommand at once,
        // so work done there has happened by the time send returns.
        RuntimeEnvironment.getApplication().startService(intent);
        Host.deliverServices();
    }

    Intent intent(String action) throws ClassNotFoundException {
        // An explicit intent, so Host can find the service class from its component.
        return new Intent(prefix + "action." + action, null, app, manager(screen));
    }

    int array(String name) {
        // getIdentifier returns 0 when no such array exists; "types" for Audio584653 looks up
        // Audio584653_track_types.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    Playlist savedPlaylist() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("com.briritra.hanishakir." + screen, screen + "/playlist")
                .withTracks(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        // A non-zero index, so the load test can tell a restored index from a fresh one.
        playlist.setCurrentIndex(1);
        // Saved in the app's files folder, which is where the stale and damaged cases below
        // rewrite it.
        new Playlist.PlaylistLoader(playlist).save(app, file);
        return playlist;
    }

    @Test
    public void loadOfAFreshFileBroadcastsThePlaylistLoaded() throws Exception {
        Playlist saved = savedPlaylist();
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file));
        Intent loaded = broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        assertNotNull(loaded);
        // The manager reports the loaded playlist's id and installs the playlist as its current
        // one.
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = (Playlist) holder(screen, false).invoke(null);
        assertTrue(current.isSameAs(saved) && current.hasSameItems(saved));
        assertEquals(1, current.getCurrentIndex());
        assertEquals(screen, current.folder);
    }

    @Test
    public void loadOfAMissingStaleOrDamagedFileBroadcastsNotLoadedWithItsStatus() throws Exception {
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file));
        // No file has been saved yet in this test, which gives NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Cleared after each step because await returns the first matching intent received, older
        // ones included.
        broadcasts.received.clear();
        savedPlaylist();
        // As if saved two days ago.
        File saved = new File(app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The timestamp is set back 2 × 86,400,000 ms, twice the one-day MAX_AGE_MILLISECS sent
        // below, so the file is older than allowed.
        Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        broadcasts.received.clear();
        // Truncated JSON that cannot be parsed.
        Files.write(saved.toPath(), "{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        broadcasts.received.clear();
        // A track of a type this version does not know.
        json.getJSONArray("items").getJSONObject(0).put("type", "VINYL");
        // json still holds the backdated timestamp, but this LOAD sends no maximum age, so the
        // unknown type alone has to cause ERROR_LOADING.
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutAFileNameReportsAnErrorLoading() throws Exception {
        send(intent("LOAD"));
        // Without a file name the manager reports on the ERROR broadcast, not on
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheTracksWithTheFeedsEpisodesThenSavesThem() throws Exception {
        // Starts from an empty current playlist that EXPAND fills.
        holder(screen, true).invoke(null, new Playlist.PlaylistExpander("com.briritra.hanishakir." + screen, screen + "/playlist").build());
        send(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertNotNull(broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED"));
        Playlist expanded = (Playlist) holder(screen, false).invoke(null);
        String[] types = app.getResources().getStringArray(array("types"));
        // For example, five types including one feed give 5 − 1 + 4 = 8 items; a screen without a
        // feed keeps one item per type.
        boolean feed = Arrays.asList(types).contains("feed");
        // The feed entry gives way to the server's four episodes.
        assertEquals(feed ? types.length - 1 + 4 : types.length, expanded.size());
        if (feed) {
            // Index 3 assumes the feed entry is fourth, after three tracks, so the first episode
            // takes its place.
            assertEquals("http://localhost:8765/files/episode-1.ogg", expanded.getItemUri(3));
            assertEquals("episode-1", expanded.getItem(3).title);
            assertTrue(expanded.getItem(3).isCacheable());
        }
        // SAVE_AFTER_EXPANDING asks the manager for this second broadcast once the file is
        // written.
        assertNotNull(broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A fresh loader reads the saved file back, so the check covers what was written, not only
        // the in-memory playlist.
        loader.load(app, file);
        assertTrue(loader.readPlaylist(app).hasSameItems(expanded));
    }
}
