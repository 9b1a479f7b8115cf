/*
 * An IntentService that loads a playlist file, expands the loaded playlist with track details from
 * string-array resources, and saves it back, then reports each outcome through local broadcasts.
 * Work intents run one at a time on the service's worker thread through onHandleIntent, but a
 * cancel intent is acted on at once in onStartCommand on the main thread by flagging the running
 * loader or expander. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through readStatus without a service instance. The static
 * loadedPlaylist links the steps: a load stores it, an expand reads it and replaces it, and a save
 * writes it out.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584671_PlaylistManager extends IntentService {
    // Default maximum age of a loaded playlist file: 24 hours.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String PACKAGE_NAME = "com.briritra.hanishakir";

    /**
     * Action and broadcast names share this prefix; getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio584671.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Shared preferences holding the persisted status
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audio584671.PlaylistManager";
    /**
     * The stored value is the enum constant's name(), which readStatus turns back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reads and writes the playlist file.
    private volatile Playlist.PlaylistLoader playlistFile;

    // Expands the loaded playlist with track details from resource arrays.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;

    // Sends local broadcasts to activities and receivers.
    private LocalBroadcastManager broadcaster;

    // The last loaded (or expanded) playlist - or null if none has been loaded yet.
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Parameters
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME +
            ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME +
            ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME +
            ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    public Audio584671_PlaylistManager() {
        super("Audio584671_PlaylistManager");
    }

    // Create an intent for loading a playlist from a file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584671_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the unexpanded playlist, or null when the load was cancelled, failed, found a stale
     * file, found no file or hit an IOException; each null case except cancellation also leaves a
     * matching status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        long loadingStartedMillisecs;
        long age;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }

        try {
            // The start time is taken before reading, so the time the load itself takes never adds
            // to the file's age.
            loadingStartedMillisecs = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // Loading might have been cancelled or failed
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Returns null; a failure sets ERROR_LOADING. onHandleIntent then broadcasts
                // either CANCELLED_LOADING or NOT_LOADED.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // For example, a start time of 100,000,000 and a file timestamp of 10,000,000 give an
            // age of 90,000,000, above the 86,400,000 default, so the file is STALE; with a max
            // age of 0 the check is skipped.
            age = loadingStartedMillisecs - playlistFile.timestamp;

            // The file might be too old or in the future (which is impossible unless the user or OS
            // changes the date/time)
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Create the playlist from the loaded file (not yet expanded)
            playlist = playlistFile.readPlaylist(this);

            // FRESH is recorded before AudioService hears about the playlist, so anything it
            // triggers already reads the new status.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of IOException, of which FileNotFoundException is a
            // subclass; the other order would not compile.
            errorStatus = PlaylistStatus.NOT_FOUND;
            setStatus(errorStatus);
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Null playlist, null filename or an empty filename all end as ERROR_SAVING; the status is set
     * before broadcastError because that method reads the status field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wrapping the playlist replaces the field, so a cancel arriving now targets
        // the save rather than an earlier load.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio584671_PlaylistManager.EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so that other components can read it with readStatus
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(PREF_STATUS, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Obtain the status persisted by setStatus
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusName = sharedPreferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it answers from any
     * component holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio584671_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio584671_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio584671_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast always carries the current status name, so callers set the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts are sent only after this runs, since onHandleIntent and its helpers run after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ensure playlist file loading has been stopped
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Ensure playlist expansion has been stopped
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns without touching the status, so the previous status stays persisted.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation so isLoadingOrExpanding reports the job right
            // away, even if it fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; intents from
            // createLoadIntent carry 0, which turns the age check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                PLAYLIST_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Loading was cancelled
            if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                // Broadcast that the playlist has been loaded
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The playlist is stored before the broadcast so a receiver calling
                // getLoadedPlaylist already gets it.
                Audio584671_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                broadcaster.sendBroadcast(resultIntent);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works only on a playlist an earlier load or expand left in loadedPlaylist.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;
            boolean saveAfterExpanding;
            String filename;

            Playlist loadedPlaylist = Audio584671_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = loadedPlaylist.id;
            // All four resource ids must be supplied: a missing extra leaves 0, which
            // getStringArray rejects with Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving whatever the flag says; a null filename with the
            // flag set still reaches savePlaylist, which reports ERROR_SAVING.
            saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Cancellation was requested before expanding started
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else {
                if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the loaded playlist's properties to the expander
                            expander.description = loadedPlaylist.description;
                            expander.category = loadedPlaylist.category;
                            expander.author = loadedPlaylist.author;
                            expander.artwork = loadedPlaylist.artwork;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // Expanding was cancelled while running
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // The expanded playlist replaces loadedPlaylist below, so a later SAVE writes the
                // expanded version rather than the file's original content.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    // Broadcast that the playlist has been expanded
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    Audio584671_PlaylistManager.setLoadedPlaylist(playlist);

                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(resultIntent);
                }

                // Saving runs on the same worker thread right after expansion, moving the status
                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(Audio584671_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Besides flagging running work, this makes later queued load and expand intents
                // in this instance end as cancelled.
                cancelled = true;

                // Stop any file loading
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Stop any playlist expanding
                if (expander != null) {
                    expander.cancel();
                }

                // Ensure this service is stopped and destroyed.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist is shared across service instances and with other classes in the
     * package.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Called with a loaded or expanded playlist before the matching broadcast goes out.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio584671_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
