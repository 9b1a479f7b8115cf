/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through LocalBroadcastManager broadcasts.
 * Each job records its progress as a PlaylistStatus, both in a field and in shared preferences, so
 * other components can poll it through readStatus and the isExpanding-style helpers without
 * binding to the service. The latest loaded or expanded playlist lives in a static field, so an
 * EXPAND or SAVE job in a later service instance can work on the result of an earlier LOAD. Cancel
 * requests arrive through onStartCommand on the main thread, which sets flags on the running
 * loader or expander while onHandleIntent is still busy.
 */
package com.briritra.hanishakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.briritra.hanishakir.Playlist.PlaylistExpander;
import com.briritra.hanishakir.Playlist.PlaylistLoader;
import com.briritra.hanishakir.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584657_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so action and broadcast names can be appended directly; with that dot
     * removed it also names the preferences file that setStatus writes and readStatus reads.
     */
    private static final String PACKAGE_PREFIX = "com.briritra.hanishakir.Audio584657.PlaylistManager.";

    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.briritra.hanishakir.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.briritra.hanishakir.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESID = "com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError sends the current value, so it
     * must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand and only ever assigned true, so once set it
     * stays set for the rest of this instance's life; it is checked after LOAD and before EXPAND.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reassigned at the start of each expand, and the loader at each load or save, so a cancel
     * request reaches whichever job is running.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored copy of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context,
                                   final String fileName) {
        Intent intent = new Intent(Audio584657_PlaylistManager.ACTION_LOAD, null, context,Audio584657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio584657_PlaylistManager() {
        super("Audio584657_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Cancel leaves the status
     * unchanged; the other cases record why.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        loader = new PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before load runs, so time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load returns null without changing the status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: now 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000,
                // which is over 5,000, so the result is STALE; a timestamp later than now gives a
                // negative age and is also STALE; a max age of 0 or less skips the check.
                long age = now - loader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The playlist is read only after the checks pass, and AudioService hears of it
                // before onHandleIntent sends any broadcast.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfExcp) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioExcp) {
                ioExcp.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status last written by setStatus in any instance, or UNKNOWN when nothing has
     * been stored yet; setStatus stores name(), which valueOf can parse back.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS)))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio584657_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when the save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast. Success broadcasts
     * PLAYLIST_SAVED with the file name and returns early to skip that path.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        Playlist toSave = playlist;
        String actualName = "";
        if ((toSave != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            actualName = fileName;
            // Replaces the loader field with one that wraps the playlist; the SAVING status is
            // what stops onDestroy from cancelling it.
            loader = new PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    loader.save(this, actualName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, actualName);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first, then commits synchronously, so readStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status as the reason; the file name and id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not the field, so code outside the service can call
     * them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast goes only to receivers in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning())))
                loader.state = LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, but only when it is pending or
        // running.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach this method after onStartCommand has already acted on them;
        // they fall through to an empty branch.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio584657_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Used only when the extra is absent: 86,400,000 ms is 24 hours. createLoadIntent
                // always puts 0 instead.
                long maxAgeMillis = 86400000L;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Checked even after a successful load, so a cancel that arrived in the
                    // meantime wins and the result is neither stored nor broadcast. The expander
                    // check covers one left over from an earlier EXPAND in this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist recorded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    // A null or empty file name fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (Audio584657_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND depends on an earlier LOAD or on setCurrentPlaylist; with neither, it
                // fails with ERROR_EXPANDING.
                Playlist playlist = Audio584657_PlaylistManager.currentPlaylist;
                Playlist expanded = null;

                String playlistId = null;
                int filesIdRes = 0;
                int titlesIdRes = 0;
                int descriptionsIdRes = 0;
                int trackTypesIdRes = 0;
                boolean save = false;
                String fileName = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four array resource ids; a missing extra stays 0,
                    // which getStringArray cannot resolve.
                    filesIdRes = intent.getIntExtra(EXTRA_FILES_RESID, filesIdRes);
                    titlesIdRes = intent.getIntExtra(EXTRA_TITLES_RESID, titlesIdRes);
                    descriptionsIdRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, descriptionsIdRes);
                    trackTypesIdRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, trackTypesIdRes);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: a null file name with the flag set gives save true, because
                    // "".equals(null) is false; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    save = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesIdRes);
                            String[] titles = resources.getStringArray(titlesIdRes);
                            String[] descriptions = resources.getStringArray(descriptionsIdRes);
                            String[] trackTypes = resources.getStringArray(trackTypesIdRes);
                            // Metadata is copied from the source playlist, while the track arrays
                            // come from resources.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;

                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion discards the result even when build produced one.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, so its
                    // SAVED or error broadcast follows that one.
                    if (save)
                        savePlaylist(expanded, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (Audio584657_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and sends its own result broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio584657_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (Audio584657_PlaylistManager.ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so it can cancel a job that
            // onHandleIntent is running right now.
            if (Audio584657_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also runs onDestroy, which cancels pending work; the cancel
                // intent is still passed to super and queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
