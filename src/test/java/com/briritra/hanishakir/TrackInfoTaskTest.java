/*
 * Runs MetadataFetchTask against the media server's status page and against servers that give a
 * wrong page, no page or no answer, then checks what its listener reports. AssetInfoTask runs on
 * asset file descriptors whose tags are registered with Robolectric's metadata retriever. Each run
 * is awaited through Host.runUntil, since the callbacks arrive only after the task has run.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The track-info tasks: a live stream's status page, and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a status fetch reports. */
    static final class Status implements MetadataFetchTask.ProgressListener {
        /**
         * Stays null until onTrackInfo; fetch waits on it, so a task that never reports makes
         * runUntil false and the test fail.
         */
        TrackInfo2 info;
        /**
         * Boxed, so a fetch that never calls onStatus leaves null and fails the code checks
         * instead of passing as 0.
         */
        Integer code;
        String url;

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            this.info = info;
        }

        @Override
        public void onStatus(String url, int code) {
            this.url = url;
            this.code = code;
        }

        Status fetch(String stream) throws Exception {
            new MetadataFetchTask(this).execute(stream);
            assertTrue(Host.runUntil(() -> info != null));
            return this;
        }
    }

    @BeforeClass
    public static void startMediaServer() throws Exception {
        // Runs once for the class; the status test reads the live stream at localhost:8765.
        Host.startMediaServer();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // Reading one byte makes the server count this connection as a listener; it stays open
        // during the fetch, so currentListeners is exactly 1.
        try (InputStream listening = new URL("http://localhost:8765/live").openStream()) {
            listening.read();
            Status status = new Status().fetch("http://localhost:8765/live");
            assertEquals(Integer.valueOf(0), status.code);
            assertEquals(1, status.info.streamStatus);
            assertEquals(1, status.info.currentListeners);
            // Peak and unique counts keep earlier connections, so only a lower bound holds.
            assertTrue(status.info.peakListeners >= 1);
            assertEquals(32, status.info.maxListeners);
            assertTrue(status.info.uniqueListeners >= 1);
            // 24 and 32 are the server's BITRATE and MAX_LISTENERS.
            assertEquals(24, status.info.bitrate);
            // The song title is the name of the file playing, without its extension.
            assertTrue(Arrays.asList("episode-1", "episode-2", "song-a", "song-b").contains(status.info.getSongTitle()));
        }
    }

    @Test
    public void aPageThatIsNoStatusPageGivesEmptyAndABadPageCode() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body><h1>It works, really</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The fetch is answered by this server's /7.html on the stream's host and port,
            // whatever the stream's path.
            String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Status status = new Status().fetch(stream);
            // Both failures give the shared empty instance rather than a new one, and the code
            // tells them apart: -1 for a page without status, -3 once no page is served.
            assertSame(TrackInfo2.empty(), status.info);
            assertEquals(Integer.valueOf(-1), status.code);
            assertEquals(stream, status.url);
            server.removeContext("/7.html");
            status = new Status().fetch(stream);
            assertSame(TrackInfo2.empty(), status.info);
            assertEquals(Integer.valueOf(-3), status.code);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableServerGivesEmpty() throws Exception {
        Status status = new Status().fetch("http://localhost:9/live");
        assertSame(TrackInfo2.empty(), status.info);
        // The empty info's song title is the empty string, not null.
        assertEquals("", status.info.getSongTitle());
    }

    @Test
    public void assetTagsAreThoseTheRetrieverReports() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio584653/track1.ogg");
        // The DataSource must match the descriptor, offset and length AssetInfoTask gives the
        // retriever, or the shadow finds no metadata.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hani Shakir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
        final TrackInfo[] read = new TrackInfo[1];
        final boolean[] done = new boolean[1];
        new AssetInfoTask(info -> {
            read[0] = info;
            done[0] = true;
        }).execute(tagged);
        assertTrue(Host.runUntil(() -> done[0]));
        assertEquals("Hani Shakir", read[0].artist);
        assertEquals("2012", read[0].year);
        // No album was registered, so album stays null.
        assertNull(read[0].album);

        done[0] = false;
        new AssetInfoTask(info -> {
            read[0] = info;
            done[0] = true;
        }).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio584657/track1.ogg"));
        assertTrue(Host.runUntil(() -> done[0]));
        assertNull(read[0]);
    }
}
