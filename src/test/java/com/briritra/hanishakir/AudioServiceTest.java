/*
 * Robolectric tests that bind to AudioService the way a screen would, taking the service object
 * from its ServiceBinder. They drive it with play, pause, previous and stop intents while
 * recording its STATE_CHANGED broadcasts. Host.installMediaPlayer is called before binding; with
 * it in place, the asset track reports a 2000 ms duration and ends when the main looper is idled
 * for that long. states() drains the recorded state names, so each assertion sees only the states
 * broadcast since the previous call.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: through its binder and its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String BROADCAST = "com.briritra.hanishakir.broadcast.";
    Application app;
    AudioService service;
    Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installMediaPlayer();
        Host.bindable(AudioService.class);
        // A one-element array lets the anonymous ServiceConnection pass the service back out of
        // its callback.
        final AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // onServiceConnected is delivered on the main looper; without idling it, bound[0] would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();
        service = bound[0];
        broadcasts = new Host.Broadcasts(app, BROADCAST + "STATE_CHANGED", BROADCAST + "ERROR");
    }

    /** An asset and a remote file, as Audio584653's list begins. */
    static Playlist assetAndRemote() {
        return new Playlist.PlaylistExpander("com.briritra.hanishakir.Audio584653", "Audio584653/list").expand(
                new String[] {"track1.ogg", "http://localhost:8765/files/song-b.ogg"}, new String[] {"Tone", "Song B"},
                new String[] {"", ""}, new String[] {"asset", "remote"}).build();
    }

    /**
     * Controls that name no track pass index -1.
     */
    void send(String action, int index) throws ClassNotFoundException {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index));
        Host.deliverServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.briritra.hanishakir.extra.STATE"));
            }
        }
        broadcasts.received.clear();
        return states;
    }

    @Test
    public void playsTheListAndAnswersItsControls() throws Exception {
        Playlist list = assetAndRemote();
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // Playing index 0 goes from Preparing to Playing. The asset is local, so isStreaming is
        // false.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone", service.getTrackTitle());
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // After 2000 ms the asset ends and the list moves to index 1, the remote file, which is
        // prepared again and streamed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertSame(list.getItem(1), service.getCurrentItem());

        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        // The service writes its state into the playlist it was given, which is the field
        // PlaylistAdapter reads.
        assertEquals(AudioService.PlaybackState.Paused, list.playbackState);
        // Playing the paused track resumes it, so only Playing is broadcast, with no new
        // Preparing.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        send(service.getPrevAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        send(service.getStopAction(), -1);
        // Previous switched to index 0, which broadcast Preparing and Playing; those are drained
        // here together with Stopped.
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
        // After a stop, the position reads -1 and the service leaves the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatModesDecideWhatPlaysAfterATrackEnds() throws Exception {
        Playlist list = assetAndRemote();
        service.setPlaylist(list);
        // ONE_TRACK makes a track play again when it ends. The states from the first start are
        // drained without being checked.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Track 1 is the last in the list, yet it restarts at index 1 instead of stopping.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // With OFF, the end of the last track yields Stopped and nothing more.
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerThenPlays() throws Exception {
        Playlist saved = assetAndRemote();
        // Saves the playlist under the file name that the manager's LOAD intent will read.
        new Playlist.PlaylistLoader(saved).save(app, "Audio584653_playlist.json");
        Intent load = new Intent("com.briritra.hanishakir.Audio584653.PlaylistManager.action.LOAD", null, app, Audio584653_PlaylistManager.class)
                .putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584653_playlist.json");
        // The PLAY intent names the saved playlist's id and carries a PendingIntent that starts
        // Audio584653_PlaylistManager with LOAD.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", 1)
                .putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        Host.deliverServices();
        // Delivered twice so that services started during the first round are handled too.
        // runUntil then waits until playback has begun.
        Host.deliverServices();
        assertTrue(Host.runUntil(() -> service.isPlaying()));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Song B", service.getTrackTitle());
    }

    @Test
    public void aRemoteFileInTheAudioCacheIsPlayedFromIt() throws Exception {
        Playlist list = assetAndRemote();
        AudioCacheMap cache = new AudioCacheMap(null);
        // The map's own makePath decides where the file goes. Its parent directories are created
        // before one byte is written.
        String path = cache.makePath(list.getItemUri(1));
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), new byte[] {1});
        cache.setPath(list.getItemUri(1), path);
        cache.setDownloaded(list.getItemUri(1), true);
        // Registers the map under audio_cache.dat, where AudioService looks for it. The
        // isStreaming false check below shows the track was played from the file.
        AudioCacheService.putCache("audio_cache.dat", cache);
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The registry is static, so it is reset here to keep this entry out of later tests.
        AudioCacheService.putCache("audio_cache.dat", null);
    }
}
