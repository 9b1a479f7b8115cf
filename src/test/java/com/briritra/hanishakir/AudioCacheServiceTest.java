/*
 * Robolectric tests that start AudioCacheService with intents whose actions begin with ACTION and
 * whose extras begin with EXTRA. They then check the broadcasts it sends and the state it reports
 * through its methods. Host.startMediaServer serves the files on localhost:8765 for the whole
 * class, and Host.bindable gives the service instance the tests query. Host.deliverServices is
 * called after each startService so the intent is handled before the assertions. Most tests start
 * with download, which asserts the DOWNLOADING and DOWNLOADED broadcasts and returns the cached
 * file's path.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** AudioCacheService driven by its intents, downloading from the stand-in media server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String ACTION = "com.briritra.hanishakir.AudioCache.action.";
    static final String BROADCAST = "com.briritra.hanishakir.AudioCache.broadcast.";
    static final String EXTRA = "com.briritra.hanishakir.extra.";
    /**
     * Served from stubs/media/song-a.ogg, which the first test compares byte for byte with the
     * downloaded file.
     */
    static final String SONG = "http://localhost:8765/files/song-a.ogg";

    Application app;
    AudioCacheService service;
    Host.Broadcasts broadcasts;

    @BeforeClass
    public static void startMediaServer() throws Exception {
        Host.startMediaServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Host.bindable(AudioCacheService.class);
        // These are the actions the tests later await.
        broadcasts = new Host.Broadcasts(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", "com.briritra.hanishakir.AudioCacheLoader.broadcast.LOADED");
    }

    void send(String action, String uri) throws Exception {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        Host.deliverServices();
    }

    String download() throws Exception {
        send("DOWNLOAD", SONG);
        // DOWNLOADING must echo the source URI. The returned path comes from the TO_PATH extra of
        // DOWNLOADED.
        assertEquals(SONG, broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        return broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadPutsARemoteFileInTheCache() throws Exception {
        String path = download();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/song-a.ogg")), Files.readAllBytes(Paths.get(path)));
        assertTrue(service.isCached(SONG));
        assertTrue(service.getCacheItem(SONG).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(SONG).state);
        assertEquals(path, service.getFilePath(SONG));
        // Once the download has finished, the service must have left the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Made before any cache file was chosen, it stays in the one chosen first.
        service.selectFile("chosen.dat");
        assertTrue(service.isCached(SONG));
    }

    @Test
    public void downloadOfACachedFileReportsItAndPlaysItAtOnce() throws Exception {
        String path = download();
        Intent play = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, app, AudioService.class);
        // A second DOWNLOAD of the same URI, this time asking for autoplay with a PendingIntent to
        // AudioService's PLAY action.
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", SONG)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE)));
        List<Intent> started = Host.deliverServices();
        // The file is already cached, so the service answers ALREADY_IN_CACHE with the existing
        // path and sends the autoplay intent, which is the last intent delivered.
        assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(play.getAction(), started.get(started.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download();
        send("DELETE", SONG);
        // DELETED carries the path the download produced. The file is removed, but the entry stays
        // and goes back to READY instead of disappearing.
        assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(SONG));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(SONG).state);
    }

    @Test
    public void savedEntriesComeBackInANewServiceInstance() throws Exception {
        String path = download();
        // The first save, sent without ONLY_IF_CHANGED, must broadcast SAVED.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        Host.deliverServices();
        assertNotNull(broadcasts.await(BROADCAST + "SAVED"));
        // A change made while a save is on its way is saved by the next save of changes.
        broadcasts.received.clear();
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        Host.deliverServices();
        // Moves the clock on by one second, so the download below happens later than the save just
        // delivered.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        send("DOWNLOAD", SONG);
        assertNotNull(broadcasts.await(BROADCAST + "SAVED"));
        broadcasts.received.clear();
        // With ONLY_IF_CHANGED the save still runs and broadcasts SAVED, because the download
        // changed the entry after the previous save.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.deliverServices();
        assertNotNull(broadcasts.await(BROADCAST + "SAVED"));
        // A new process: the registry of loaded maps starts empty.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Creates a fresh instance and calls onStartCommand directly, so LOAD_CACHE rebuilds the
        // map from the file instead of reusing one in memory.
        Robolectric.buildService(AudioCacheService.class).create().get()
                .onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
        Host.deliverServices();
        assertNotNull(broadcasts.await("com.briritra.hanishakir.AudioCacheLoader.broadcast.LOADED"));
        // getCache now returns the map read back from the file, and it must hold the same entry
        // and path.
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.isCached(SONG));
        assertEquals(path, loaded.getFilePath(SONG));
    }

    @Test
    public void aDownloadThatFailsReportsAnError() throws Exception {
        send("DOWNLOAD", "http://localhost:8765/files/missing.ogg");
        // A 404 for a missing file, and a text/html response for 7.html, both become ERROR
        // broadcasts whose message names the cause. The HTML page is not cached.
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        broadcasts.received.clear();
        send("DOWNLOAD", "http://localhost:8765/7.html");
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached("http://localhost:8765/7.html"));
    }
}
