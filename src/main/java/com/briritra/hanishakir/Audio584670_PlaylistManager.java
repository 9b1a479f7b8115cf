/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and checks its age. EXPAND builds a full playlist from the current one plus four
 * string-array resources and can then save it. SAVE writes the current playlist to a file. The
 * static currentPlaylist is shared between jobs, so EXPAND and SAVE act on whatever the last LOAD
 * or EXPAND stored. Every setStatus call updates both the field and private shared preferences,
 * which the static helpers read; results go out as local broadcasts whose actions start with
 * ACTION_PREFIX.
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

public class Audio584670_PlaylistManager extends IntentService {
    /**
     * The preferences file name is this prefix without its trailing dot, computed with
     * substring(0, length - 1) in both readStatus and setStatus.
     */
    private static final String ACTION_PREFIX = "com.briritra.hanishakir.Audio584670.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Volatile because onStartCommand and onDestroy set its state on the main thread while the
     * worker thread uses it; it is replaced by each load and save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance; it is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Only onStartCommand sets this, and only to true; nothing here clears it, so it stays true
     * for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio584670_PlaylistManager() {
        super("Audio584670_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        com.briritra.hanishakir.Audio584670_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists; otherwise valueOf parses the name that setStatus
     * stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * For example, a stored LOADING or EXPANDING gives true, while SAVING or FRESH gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus savedStatus = readStatus(ctx);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus savedStatus = readStatus(ctx);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. A
     * cancelled load leaves the status at LOADING; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        // A new loader per call, so a CANCEL or onDestroy marks this load rather than an earlier
        // one.
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // Taken before the file is read, so the age is measured from when the load began.
                long nowInTimeZone = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
                // Example with the 24-hour default of 86,400,000 ms: a file stamped 90,000,000 ms
                // before the start gives an age above the limit, so it is STALE; a timestamp in
                // the future gives a negative age and is also STALE; a maximum of 0 or less skips
                // the check entirely.
                long playlistAge = nowInTimeZone - playlistFile.timestamp;
                if(maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // The service listener hears about the playlist here, before onHandleIntent stores
                // it in currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Only the status is set here; onHandleIntent sees the null result and sends
                // PLAYLIST_NOT_LOADED carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio584670_PlaylistManager.class);

        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check for loads started with this intent;
        // leaving the extra out would give the 24-hour default instead.
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an ERROR broadcast; a
     * successful write gives SAVED and a PLAYLIST_SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null) {
            if(filename != null && ! "".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Storing the save loader in playlistFile lets CANCEL reach it, while onDestroy
                // leaves it alone as long as the status is SAVING.
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if(playlistFile != null) {
                    try {
                        playlistFile.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent msgIntent = new Intent();
                        msgIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(msgIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent runs, since every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so destroying the service
        // does not cancel a save.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null) {
                if(playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            // CANCEL is handled here on the main thread, because onHandleIntent would only see it
            // after the running job finished.
            if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if(intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME");
                // With the extra absent, the maximum age defaults to 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxPlaylistAge = intent.getLongExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));

                // A null or empty filename sets ERROR_LOADING and broadcasts ERROR without trying
                // to load.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxPlaylistAge);

                // Any cancel flag wins, even when the playlist loaded: the status becomes
                // CANCELLED_LOADING and only ERROR is broadcast.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if(playlist != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist only here, after
                        // the cancel check.
                        currentPlaylist = playlist;
                        msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", filename);
                        msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                } else {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS", status.name());
                    msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(msgIntent);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // The static field is read once into a local, so the whole expansion works from
                // one playlist.
                Playlist inPlaylist = currentPlaylist;
                if(inPlaylist != null) {
                    final String playlistID = inPlaylist.id;

                    // Each missing resource extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME");
                    // Example: filename "" never saves, whatever the extra says; a null filename
                    // leaves the choice to the extra, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The cancel flag is checked once before building; a cancel that arrives
                    // during expansion is caught through the expander's own flag below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per EXPAND, so a CANCEL arriving now targets this
                            // run; the input's id, name and metadata fields are carried over.
                            playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistExpander.description = inPlaylist.description;
                                playlistExpander.author = inPlaylist.author;
                                playlistExpander.category = inPlaylist.category;
                                playlistExpander.artwork = inPlaylist.artwork;
                                // The four arrays are passed in the same order as the extras that
                                // named them.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(playlistExpander != null) {
                        // A cancelled expansion discards any built playlist and reports
                        // CANCELLED_EXPANDING with the input's ID.
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                            return;
                        }
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener, currentPlaylist and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }

                        if (savePlaylistAfterExpanding) {
                            // The save takes the expanded playlist, so the status moves from
                            // EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // has neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again for
                // valid input or ERROR_SAVING when the playlist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from any other component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the status field, so callers set the status first; null filename or ID
     * extras are left out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null) msgIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(msgIntent);
    }
}
