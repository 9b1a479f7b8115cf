/*
 * Runs a single MediaPlayer at a time: each track change releases the old player, builds a new one
 * and prepares it asynchronously, and onPrepared starts it. Start intents and player callbacks run
 * on the main thread, and the static instance lets playlist managers' workers reach the live
 * service by posting their calls to the main looper. Every state change goes through setState,
 * which mirrors it into the playlist, keeps the foreground notification in step and broadcasts
 * STATE_CHANGED. A PLAY for a playlist not yet held records a pending request and fires the given
 * load intent, and onPlaylistLoaded completes that request.
 */
package com.briritra.hanishakir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: bundled assets, remote files (from the audio cache
 * when it holds them) and live streams.
 * Screens bind to it for its state and hand it their playlist, and drive it with startService
 * intents (PLAY, PAUSE, STOP, NEXT, PREV); it answers with local broadcasts. While a track plays it
 * runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.briritra.hanishakir.audio.action.";
    private static final String BROADCAST = "com.briritra.hanishakir.broadcast.";
    private static final String EXTRA = "com.briritra.hanishakir.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Counts retries per track: play resets the count, so a track gets at most three attempts, one
     * plus two retries.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Moves calls from worker threads onto the main thread, where the player and its fields are
     * used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; while it is null, a playlist that arrives is
     * dropped.
     */
    private static volatile AudioService instance;

    /** Index to play when the playlist named by a download-then-play request arrives. */
    public int startIndex;
    /**
     * True from a download-then-play request until its playlist arrives or its load intent is
     * cancelled.
     */
    private volatile boolean autoPlay;
    /**
     * The id of the playlist that request waits for; onPlaylistLoaded ignores any other playlist.
     */
    private String pendingPlaylistId;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True when the current track plays from its network address rather than from a cached file or
     * an asset.
     */
    private volatile boolean streaming;
    /**
     * Set from a PLAY's TITLE extra and replaced by the item's title when a player starts.
     */
    private String title;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; position, duration and seeking check it,
     * because MediaPlayer rejects those calls before preparation.
     */
    private boolean prepared;
    private int retryCount;

    /** From a playlist manager's worker: starts a pending download-then-play for this playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Every condition must hold: a running service, a load still awaited, and a
                // playlist whose id equals the pending one. autoPlay is cleared first, so a second
                // arrival of the same playlist does not restart playback.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.startIndex);
                }
            }
        });
    }

    /** From a playlist manager's worker, with the playlist as expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the playback notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so a playlist that arrives later
        // finds no service and is dropped.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance decides whether there is a next track; when it returns false, playback is
            // left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Unlike NEXT, nothing is checked after previous, so PREV always starts some track
                // when the list is not empty.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not recreated until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist than the one held is a download-then-play: the playlist is
     * loaded by its manager first. PLAY for the paused track resumes it.
     */
    private void handlePlay(Intent intent) {
        // -1 means no index was given; it becomes the current index, or 0, once the playlist is
        // known to be held.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // TITLE is taken only when present, so a PLAY without it keeps the last title.
        if (intent.hasExtra(EXTRA + "TITLE")) {
            title = intent.getStringExtra(EXTRA + "TITLE");
        }
        // Example: while holding playlist "A", a PLAY with PLAYLIST_ID "B" saves the index and id
        // and sends the load intent; nothing plays until onPlaylistLoaded delivers "B".
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            startIndex = index;
            pendingPlaylistId = playlistId;
            autoPlay = true;
            try {
                // Without a load intent, the request stays pending with autoPlay set.
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the pending request, so no later playlist starts
                // playing.
                autoPlay = false;
            }
            return;
        }
        // With no playlist or an empty one, a PLAY that names the held playlist or no playlist is
        // ignored.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs the paused track to still be at that index; if the item there is another
        // track, it starts afresh.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // A new track starts with a fresh retry budget.
        retryCount = 0;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPlayer();
    }

    private void startPlayer() {
        // Any previous player is released first, so at most one exists; retries from onError also
        // come through here and reuse currentItem.
        release();
        AudioItem item = currentItem;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        title = item.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist folder, and a null or empty folder means
                // the asset root. Example: folder "set1" and uri "01.mp3" open "set1/01.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed right after setDataSource; the player does not need the
                // caller's copy afterwards.
                afd.close();
                streaming = false;
            } else {
                // A remote track with a cached copy plays the file; live streams and uncached
                // files use the address, and only these count as streaming.
                String cached = cachedPath(item);
                player.setDataSource(cached != null ? cached : item.uri);
                streaming = cached == null;
            }
            // The state and track broadcasts go out before prepareAsync, and onPrepared or onError
            // continues from there.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup errors such as a missing asset or a bad address stop playback at once, without
            // a retry; the message falls back to the exception's text.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy of a remote file in the shared audio cache, or null. */
    static String cachedPath(AudioItem item) {
        // Only the map registered as "audio_cache.dat" is consulted; when it is not loaded, every
        // remote track streams.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && item.isCacheable() && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // The record alone is not enough: the file must still exist, otherwise the address is
            // used.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Position, duration and seeking become available only from here.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance reports no next track, the player is released and the state becomes
        // Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** A failed track is tried again MAX_RETRIES times before the error is reported. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: with MAX_RETRIES at 2, the first two errors rebuild the player for the same
        // item, and the third reports unable_to_play with the title.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startPlayer();
        } else {
            fail(getString(R.string.unable_to_play, title));
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        // Pausing applies only while Playing; a Preparing track keeps preparing and starts when
        // ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** The playlist and the notification follow every state change before it is broadcast. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped leaves the foreground and removes the notification; every other state posts
            // it again, so a paused service stays in the foreground.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /** Shows the track and whether it plays; a tap opens the screen the playlist belongs to. */
    private Notification buildNotification() {
        Intent open = new Intent().putExtra("fromNotification", true);
        // The playlist id is used as the class name of the screen to open; with no id, the intent
        // names no component.
        if (playlist != null && playlist.id != null) {
            open.setClassName(this, playlist.id);
        }
        // setOnlyAlertOnce stops the repeated startForeground calls from alerting again, and
        // request code 0 with FLAG_UPDATE_CURRENT makes each build replace the previous intent's
        // extras.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(state.name())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so that receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the object it is given; a track that is playing goes on playing. */
    public void setPlaylist(Playlist playlist) {
        // From then on, setState writes into this object; currentItem and the player are not
        // touched.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** In ms; -1 while no track is prepared. */
    public int getPosition() {
        // MediaPlayer holds the position, and prepared keeps the call off a released or
        // still-preparing player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // True only once prepared, so a Preparing track does not count.
        return prepared;
    }

    public String getTrackTitle() {
        return title != null && !title.isEmpty() ? title : getString(R.string.no_track);
    }

    /** The item being played, which need not be the playlist's current one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // Seeks only a prepared player; the broadcast carries the requested position, not the
            // one MediaPlayer lands on.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored in the playlist; with no playlist it is dropped, and
            // getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings share the ACTION prefix; onStartCommand compares incoming actions against
     * these, and callers build their intents with them.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }
}
