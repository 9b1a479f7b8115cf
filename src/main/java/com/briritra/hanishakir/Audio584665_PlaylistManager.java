/*
 * Runs playlist work on the service's single worker thread, one ACTION_* intent at a time: LOAD
 * reads a playlist file, EXPAND rebuilds the current playlist from resource string arrays, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus and is* helpers can
 * read progress from any context without an instance. Results go out as local broadcasts with
 * filename, playlist id or status extras. The static current playlist links the actions: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main
 * thread, so it can reach a loader or expander while onHandleIntent is still busy.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584665_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS;
     * setStatus writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.briritra.hanishakir.Audio584665.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action and broadcast names are built from getPrefix() while the class initializes, so they
     * all share the same long prefix.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Extras use a shorter prefix than the actions and broadcasts.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.briritra.hanishakir.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.briritra.hanishakir.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read this
     * field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
     * thread while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; once set, every later LOAD and EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE act on whatever LOAD,
     * EXPAND or setCurrentPlaylist stored last.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio584665_PlaylistManager() {
        super("Audio584665_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; stored values are always enum names written by
     * setStatus, so valueOf maps them back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, status.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return "com.briritra.hanishakir.Audio584665.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null for a cancelled, failed, stale or missing load, having stored the reason
     * through setStatus, except when the loader was only cancelled, which leaves the status as it
     * was. Only a load that passes the age check is read into a Playlist and marked FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before load() runs. Subtracting timestamp gives the data's age, e.g.
            // 90,000,000 - 3,600,000 = 86,400,000 ms, exactly one day, which is not yet stale.
            long timeElapsed = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            timeElapsed -= loader.timestamp;
            // Stale when older than the limit or dated in the future; with a limit of 86,400,000
            // ms, an age of 86,400,001 ms gives STALE, and a limit of 0 or less accepts any age.
            if (maxAgeMillis > 0 && (timeElapsed > maxAgeMillis || timeElapsed < 0)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // AudioService is told before the caller broadcasts the result or makes the playlist
            // current.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the AudioService.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // Must come before the IOException handler, since FileNotFoundException is a subclass
            // and would otherwise be caught there.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before any loader is made. A valid save puts a new loader in the shared loader field, which
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // broadcaster is set in onCreate, which runs before any intent reaches onHandleIntent,
            // so it is set by the time this runs.
            broadcaster.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then commits the preference synchronously, so a getStatus call made
     * right after returning sees the new value. The blocking write happens on the worker thread
     * for every call from onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so every caller sets the failure status
     * before calling this; the filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static helpers read the stored preference, not the instance field, so they work when no
     * service instance exists and report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because all the broadcasts go through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled;
        // otherwise a pending or running load has its state set to CANCELLED directly. The
        // expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is stored first, so isLoadingOrExpanding is true for the whole load; the max
            // age falls back to one day when the extra is missing.
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel wins over a successful read: the
                // playlist is dropped and not made current. An expander from an earlier EXPAND in
                // this instance that reports cancelled also ends the load here.
                if (cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The current playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist get the new one.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                // was cancelled without setting one.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the current playlist; with none set, it ends with
                // ERROR_EXPANDING and an error broadcast that has no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);

                    int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An early cancel stops the request before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    // Try to expand the items in the playlist.
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The rebuilt playlist keeps the current playlist's id and name.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's metadata; the tracks
                                // come from the resource arrays through expand().
                                this.expander.description = playlistToExpand.description;
                                this.expander.category = playlistToExpand.category;
                                this.expander.author = playlistToExpand.author;
                                this.expander.artwork = playlistToExpand.artwork;
                                playlist = this.expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards any playlist that was built, so it
                    // neither becomes current nor is saved.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // Order: EXPANDED is stored, AudioService gets the expanded playlist,
                        // the expanded one becomes current and is broadcast, then the optional
                        // save moves the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the AudioService the playlist as expanded.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify whoever is listening that playlist was expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // as on the load path.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING itself, and
                            // sends its own broadcast.
                            savePlaylist(playlist, filename);

                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources()
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the inputs are checked; with no current playlist or no
                // filename, savePlaylist changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent. For
     * CANCEL, it sets the flag, marks the loader CANCELLED, cancels the expander, then asks the
     * service to stop, which leads to onDestroy. The super call still queues every intent, CANCEL
     * included.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
