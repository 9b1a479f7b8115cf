/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved playlist through
 * Playlist.PlaylistLoader, checks its age, and stores it in the static currentPlaylist. An expand
 * takes that current playlist, builds a fuller one from string-array resources through
 * Playlist.PlaylistExpander, replaces currentPlaylist and can then save it. A save writes
 * currentPlaylist to a named file. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers, while a cancel intent is caught in onStartCommand on the main thread, ahead of the
 * queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584653_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; each result and error broadcast goes through it, so only receivers
     * registered with LocalBroadcastManager in this process hear them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader for the most recent load or save; volatile because onStartCommand and onDestroy read
     * it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Set by a cancel intent and never cleared, so for the rest of this service instance a later
     * load with a filename reports CANCELLED_LOADING, and an expand with a current playlist
     * reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * and onDestroy reads it to decide whether to touch the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio584653_PlaylistManager() {
        super( "Audio584653_PlaylistManager" );
    }

    /**
     * Creates an intent that loads a saved playlist from <code>filename</code>.
     * @see Playlist
     */
    static Intent createLoadIntent(
        Context ctx,
        String filename) {
        // The action is the private prefix plus LOAD, which onHandleIntent matches, and the
        // explicit class makes the intent start this service.
        Intent intent =
            new Intent(
                 Audio584653_PlaylistManager.ActionPrefix + Audio584653_PlaylistManager.ACTION_LOAD
                ,null
                ,ctx
                ,Audio584653_PlaylistManager.class);
        intent.putExtra( Audio584653_PlaylistManager.STR_EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
        // extra, onHandleIntent would default to 86400000 ms.
        intent.putExtra( Audio584653_PlaylistManager.STR_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getNamePrefix() {
        return NamePrefix;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once the service has a context; the worker thread later uses it for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is doing a save and is left alone; otherwise a pending
        // or running loader is marked CANCELLED directly through its state field.
        if ( status != PlaylistStatus.SAVING ) {
            if ( fileHandler != null && ( fileHandler.isPending() || fileHandler.isRunning() ) ) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel reaches work that onHandleIntent is still running instead of waiting behind it.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ( ActionPrefix + ACTION_CANCEL ).equals( action ) ) {
                cancelled = true;
                if ( fileHandler != null ) {
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel it
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Shared across service instances and with other classes through the static getter and setter;
     * load and expand replace it only on success, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename fails at once with ERROR_LOADING; otherwise loadPlaylist
            // runs and its result is broadcast unless a cancel arrived meanwhile.
            if ((ActionPrefix + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                   intent.getStringExtra( STR_EXTRA_FILENAME );
                // Defaults to 86400000 ms when the extra is absent; createLoadIntent always sets
                // 0, which turns off the age check.
                final long max_age =
                        intent.getLongExtra( STR_EXTRA_MAX_AGE_MILLISECS, 86400000L );
                if ( filename == null || "".equals(filename) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                } else {
                    Playlist playlist = loadPlaylist( filename, max_age );
                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // turns even a successfully read playlist into CANCELLED_LOADING and it is not
                    // made current, although loadPlaylist has already passed it to AudioService.
                    if ( ! cancelled
                         &&  ( fileHandler == null || ! fileHandler.isCancelled() )
                         && ( expander == null || ! expander.isCancelled() ) ) {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent i = new Intent();
                                i.setAction( BroadcastPrefix + BROADCAST_PLAYLIST_LOADED );
                                i.addCategory( Intent.CATEGORY_DEFAULT );
                                // Only a playlist that is broadcast becomes current, so a later
                                // expand or save acts on it.
                                currentPlaylist = playlist;
                                i.putExtra( STR_EXTRA_FILENAME, filename);
                                i.putExtra( STR_EXTRA_PLAYLIST_ID, playlist.id);
                                // Invokes the receiver(s) registered by calling
                                //    LocalBroadcastManager.registerReceiver(BroadcastReceiver,
                                // IntentFilter)
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else // playlist == null
                        {
                            Intent i = new Intent();
                            i.setAction( BroadcastPrefix + BROADCAST_PLAYLIST_NOT_LOADED );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // This status is whatever loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING if the loader reported a cancel.
                            i.putExtra( STR_EXTRA_STATUS, this.status.name() );
                            i.putExtra( STR_EXTRA_FILENAME, filename );
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
            } else if ( ( ActionPrefix + ACTION_EXPAND ).equals( action ) ) {
                // The source is always the current playlist, never the intent; the intent supplies
                // four string-array resource ids and, optionally, a filename to save the result
                // to.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist unexpanded = Audio584653_PlaylistManager.currentPlaylist;
                if ( unexpanded != null ) {
                String id = unexpanded.id;
                Playlist expanded = null;
                // Each id defaults to 0 when its extra is absent and goes straight to
                // getStringArray, so the caller must supply all four.
                final int files_res_id =
                    intent.getIntExtra( STR_EXTRA_FILES_RES_ID, 0 );
                final int titles_res_id =
                    intent.getIntExtra( STR_EXTRA_TITLES_RES_ID, 0 );
                final int descriptions_res_id =
                    intent.getIntExtra( STR_EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int track_types_res_id =
                    intent.getIntExtra( STR_EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String filename = intent.getStringExtra( STR_EXTRA_FILENAME );
                // An empty filename turns saving off even if the flag is set; a null filename does
                // not, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save_after_expanding =
                   "".equals( filename )? false :
                   intent.getBooleanExtra( STR_EXTRA_SAVE_AFTER_EXPANDING, false );
                   // A cancel received earlier in this instance ends the expand before any
                   // expander is built.
                   if ( cancelled ) {
                       setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                       broadcastError( null, unexpanded.id);
                       return;
                   } else if ( unexpanded != null ) {
                       Resources rsrcs = this.getResources();
                       if ( rsrcs != null ) {
                           // Stored in the field before expand runs, so a cancel from
                           // onStartCommand can reach it while it works.
                           expander = new Playlist.PlaylistExpander(
                                   unexpanded.id
                                   ,unexpanded.name);
                           if ( expander != null ) {
                               String[] files = rsrcs.getStringArray( files_res_id );
                               String[] titles = rsrcs.getStringArray( titles_res_id );
                               String [] descriptions = rsrcs.getStringArray(descriptions_res_id);
                               String [] track_types = rsrcs.getStringArray(track_types_res_id);
                               // The source's fields other than id and name are copied onto the
                               // expander before expand and build.
                               expander.category = unexpanded.category;
                               expander.description = unexpanded.description;
                               expander.version = unexpanded.version;
                               expander.artwork = unexpanded.artwork;
                               expanded =
                                   expander.expand( files, titles, descriptions, track_types ).build();
                           }
                       }
                   }
                   // Cancellation is checked before the result, so a cancel during expand discards
                   // a playlist that was already built.
                   if ( expander != null && expander.isCancelled() ) {
                       setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                       broadcastError( null, id );
                   } else if ( expanded != null ) {
                       setStatus( PlaylistStatus.EXPANDED );
                       // AudioService is given the expanded playlist, not the unexpanded one.
                       AudioService.onPlaylistExpanded( expanded );
                       Playlist playlist = expanded;
                       if ( playlist != null ) {
                           Intent i = new Intent();
                           i.setAction(BroadcastPrefix + BROADCAST_PLAYLIST_EXPANDED);
                           i.addCategory(Intent.CATEGORY_DEFAULT);
                           currentPlaylist = playlist;
                           i.putExtra(STR_EXTRA_PLAYLIST_ID, playlist.id);
                           // Invokes the receiver(s) registered by calling
                           //    LocalBroadcastManager.registerReceiver(BroadcastReceiver, IntentFilter)
                           broadcastManager.sendBroadcast(i);
                       }
                       // Saving happens only after the expanded broadcast, and moves the status
                       // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                       if (save_after_expanding) {
                           savePlaylist(expanded, filename);
                       }
                   } else {
                       setStatus( PlaylistStatus.ERROR_EXPANDING );
                       broadcastError( null, id );
                   }
               } else {
                   // With no current playlist there is nothing to expand, so the error carries
                   // neither a filename nor an id.
                   setStatus( PlaylistStatus.ERROR_EXPANDING );
                   broadcastError( null, null );
               }
            } else if ( ( ActionPrefix + ACTION_SAVE ).equals( action ) ) {
                // Writes whatever playlist is current, from an earlier load, expand or
                // setCurrentPlaylist call; with none, savePlaylist reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                Playlist playlist = currentPlaylist;
                final String filename =
                   intent.getStringExtra( STR_EXTRA_FILENAME );
                savePlaylist( playlist, filename );
            } else if ( ( ActionPrefix + ACTION_CANCEL ).equals( action ) ) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Static accessors let other components read or replace the playlist that expand and save act
     * on, without sending an intent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a loader stored in fileHandler, which is why onDestroy checks for
     * SAVING before cancelling that loader. Only a clean save broadcasts PLAYLIST_SAVED and
     * returns; a null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist( Playlist playlist, final String filename ) {
        if ( playlist != null && filename != null && ! "".equals(filename) ) {
            setStatus( PlaylistStatus.SAVING );
            fileHandler = new Playlist.PlaylistLoader( playlist );
            if ( fileHandler == null ) {
                return;
            }
            try {
                fileHandler.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                Intent i = new Intent();
                i.setAction(BroadcastPrefix + BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(STR_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Returns the read playlist only when the loader neither failed nor was cancelled and the file
     * is fresh enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist( final String filename, long max_age ) {
        fileHandler = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if ( fileHandler != null ) {
            try {
                // The clock is read before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                fileHandler.load( this, filename );
                if ( ! ( fileHandler.isCancelled() ) && ! ( fileHandler.hasFailed() ) ) {
                    // A saved playlist older than max_age is rejected as stale.
                    long age = now - fileHandler.timestamp;
                    // A max_age of 0 or less skips the check. Example: max_age 86400000 with a
                    // timestamp 90000000 ms before now gives an age of 90000000, which is over the
                    // limit, so the status is STALE; a negative age, from a timestamp later than
                    // now, is also STALE.
                    if ( max_age <= 0 || ( age >= 0 && age <= max_age ) ) {
                        playlist = fileHandler.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told here, before onHandleIntent checks for a cancel.
                        AudioService.onPlaylistLoaded( playlist );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                } else if ( fileHandler.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made right after it
     * returns sees the new value.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences settings =
           this.getSharedPreferences(PrefsName, MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PREF_STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Returns the last status any instance stored, or UNKNOWN if none was ever stored; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus( ContextWrapper ctx ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            ctx.getSharedPreferences(PrefsName, MODE_PRIVATE);
        if ( settings != null && settings.contains( PREF_STATUS ) ) {
            status = PlaylistStatus.valueOf(
                settings.getString(
                    PREF_STATUS
                   ,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading( ContextWrapper ctx ) {
        PlaylistStatus status = readStatus( ctx );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Also true for EXPANDING, so during an expand both this and isLoading report true.
     */
    static boolean isSaving( ContextWrapper ctx ) {
        PlaylistStatus status = readStatus( ctx );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding( ContextWrapper ctx ) {
        PlaylistStatus status = readStatus( ctx );
        return ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * Sends the generic ERROR broadcast with the current status name, so setStatus must run first;
     * filename and id are added only when non-null, so a receiver must expect either one to be
     * missing.
     */
    private void broadcastError( final String filename, final String playlist_id ) {
        Intent i = new Intent();
        i.setAction( Audio584653_PlaylistManager.BroadcastPrefix + Audio584653_PlaylistManager.BROADCAST_ERROR );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( Audio584653_PlaylistManager.STR_EXTRA_STATUS, this.status.name() );
        if ( filename != null ) {
            i.putExtra( Audio584653_PlaylistManager.STR_EXTRA_FILENAME, filename );
        }
        if ( playlist_id != null ) {
            i.putExtra( Audio584653_PlaylistManager.STR_EXTRA_PLAYLIST_ID, playlist_id);
        }
        // Invokes the receiver(s) registered by calling
        //    LocalBroadcastManager.registerReceiver(BroadcastReceiver, IntentFilter)
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Actions are this prefix plus a verb; onHandleIntent and onStartCommand compare the full
     * string, so an intent carrying only the bare verb does nothing.
     */
    static final private String ActionPrefix =
        "com.briritra.hanishakir.Audio584653.PlaylistManager.action.";
    static final public String ACTION_LOAD = "LOAD";
    static final public String ACTION_EXPAND = "EXPAND";
    static final private String ACTION_SAVE = "SAVE";
    static final private String ACTION_CANCEL = "CANCEL";

    static final private String NamePrefix =
        "com.briritra.hanishakir.Audio584653.PlaylistManager.";
    /**
     * One preference file, shared by setStatus and readStatus.
     */
    static final private String PrefsName =
        "com.briritra.hanishakir.Audio584653.PlaylistManager";
    static final private String PREF_STATUS = "STATUS";
    /**
     * A receiver's IntentFilter must use this prefix plus a broadcast name, for example the prefix
     * plus PLAYLIST_LOADED.
     */
    static final private String BroadcastPrefix = NamePrefix + "broadcast.";
    static final public String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    static final public String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    static final public String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    static final private String BROADCAST_ERROR = "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must
     * both use these constants.
     */
    static final private String ExtraPrefix =
        "com.briritra.hanishakir.PlaylistManager.extra.";
    static final private String STR_EXTRA_STATUS = ExtraPrefix + "STATUS";
    static final private String STR_EXTRA_FILENAME = ExtraPrefix + "FILENAME";
    static final private String STR_EXTRA_FILES_RES_ID = ExtraPrefix + "FILES_RES_ID";
    static final private String STR_EXTRA_TITLES_RES_ID = ExtraPrefix + "TITLES_RES_ID";
    static final private String STR_EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix + "DESCRIPTIONS_RES_ID";
    static final private String STR_EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix + "TRACK_TYPES_RES_ID";
    static final private String STR_EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix + "SAVE_AFTER_EXPANDING";
    static final public String STR_EXTRA_MAX_AGE_MILLISECS = ExtraPrefix + "MAX_AGE_MILLISECS";
    static final public String STR_EXTRA_PLAYLIST_ID = ExtraPrefix + "PLAYLIST_ID";
}
