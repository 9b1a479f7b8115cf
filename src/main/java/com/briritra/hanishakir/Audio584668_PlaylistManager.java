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
 * This is used to handle the loading and saving of playlists asynchronously.
 * It uses two other classes to do this: PlaylistLoader handles reading and saving a playlist,
 * and PlaylistExpander handles expanding a basic playlist in memory.
 * 
 */
public class Audio584668_PlaylistManager extends IntentService
{
	/**
	 * Actions share this prefix so getActionPrefix() can match any of them. The extras below use a
	 * different prefix, so they must be referenced through these constants.
	 */
	private static final String ACTION_PREFIX = "com.briritra.hanishakir.Audio584668.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.briritra.hanishakir.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.briritra.hanishakir.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_BROADCASTS_PREFIX = "com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	// EXTRA_STATUS and EXTRA_FILENAME can be passed back with ERROR.
	public static final String BROADCAST_ERROR = ACTION_BROADCASTS_PREFIX + "ERROR";
	
	/**
	 * This is the playlist loaded or expanded most recently for the current service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * This holds a reference to the object used for loading and/or saving a playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * This holds a reference to the object used for expanding a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * This local broadcast manager is used for passing messages back to the UI.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This holds the status of the playlist manager.  When not loading, expanding or saving a playlist,
	 * it could be one of these:
	 * {@link PlaylistStatus#UNKNOWN UNKNOWN}
	 * {@link PlaylistStatus#NOT_FOUND NOT_FOUND}
	 * {@link PlaylistStatus#FRESH FRESH}
	 * {@link PlaylistStatus#STALE STALE}
	 * {@link PlaylistStatus#EXPANDED EXPANDED}
	 * {@link PlaylistStatus#SAVED SAVED}
	 * {@link PlaylistStatus#ERROR_LOADING ERROR_LOADING}
	 * {@link PlaylistStatus#CANCELLED_LOADING CANCELLED_LOADING}
	 * {@link PlaylistStatus#ERROR_EXPANDING ERROR_EXPANDING}
	 * {@link PlaylistStatus#CANCELLED_EXPANDING CANCELLED_EXPANDING}
	 * {@link PlaylistStatus#ERROR_SAVING ERROR_SAVING}
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This gets set to true if cancel is called.
	 */
	private volatile boolean cancelled;

	public Audio584668_PlaylistManager()
	{
		// The name is only used for the worker thread that IntentService creates.
		super("Audio584668_PlaylistManager");
	}
	
	/**
	 * This creates an intent that can be used for starting an instance of the service that loads
	 * a playlist with the given filename.  The max age is set to 0, so the playlist is loaded
	 * whatever its age.
	 * @param context The context to use in the intent.
	 * @param filename The name of the playlist to load.
	 * @return A new intent with the appropriate action, filename and max age set.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Passing 0 turns off the age check in loadPlaylist. An intent that omits this extra gets
		// the 24 hour default read in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio584668_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * This will try loading a playlist from the filename passed in, then return it.
	 * If a max age is given, the playlist has to be younger than it.
	 * @param filename The name of the playlist to load.
	 * @param maxAgeMS The max age in milliseconds that a playlist can be to load it.
	 * @return Returns null if the playlist couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy, running on the main thread,
		// can mark it cancelled while load() runs on the worker.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here, so the LOADING status set by the caller
				// remains and null is returned. A failed load is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// This uses the time before loading, not after. For example, saved at
					// 1,000,000 and started at 1,050,000 gives 50,000 ms, which is fresh under any
					// max age above that. A negative difference means the saved time is in the
					// future, which also counts as stale.
					long timeDiff = (startTime - loader.timestamp);  // Subtract the time it was saved from the time now.
					// If a max age was sent in and the time diff is less than zero
					// or larger than the max age, it's too old.
					if ((maxAgeMS > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMS)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is only told about playlists that passed the age check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The status is persisted so other components can query it through these static helpers
	 * without binding. It returns UNKNOWN if nothing was ever stored. valueOf throws if the stored
	 * text is not a PlaylistStatus name, so only setStatus should write this key.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.briritra.hanishakir.Audio584668.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return The prefix shared by the actions of this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist held by this class.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * @param playlist playlist to write out to file.
	 * @param filename Name of file to write out to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename still reports ERROR_SAVING. broadcastError leaves out the null
		// filename extra.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// broadcastManager is only set in onCreate, so this must not run before the
					// service is created.
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The file name and key must match getStoredStatus. commit() writes synchronously, so the
		// new status is readable as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.briritra.hanishakir.Audio584668.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return The playlist held by this class.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param context
	 * @return True if the playlist is currently in the expanding state.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING)  || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a load or expansion is cancelled when the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			// Just in case it hasn't been noticed yet.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			// Just in case it hasn't been noticed yet.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This is invoked by IntentService in a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports busy for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours. It applies only when the extra is missing.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// The cancelled flag is never reset in this class, so after a cancel every
					// later load on this instance reports CANCELLED_LOADING.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						currentPlaylist = playlist;
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playList = null;
				String existingPlaylistID = null;
				setStatus(PlaylistStatus.EXPANDING);
				playList = currentPlaylist;
				if (playList != null)
				{
					existingPlaylistID = playList.id;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for id 0. Callers must supply all four array ids.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playList.id);
						return;
					}
					else if (playList != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playList.id, playList.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.category = playList.category;
								expander.author = playList.author;
								expander.description = playList.description;
								expander.version = playList.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This is given the expanded playlist. currentPlaylist switches to it only
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here!
			}
		}
	}

	/**
	 * Override this to detect the cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may still be busy, which is why these
		// fields are volatile.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// Just in case it hasn't been noticed yet.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				// Just in case it hasn't been noticed yet.
				expander.cancel();
			}
			// Stopping triggers onDestroy, which cancels the loader and expander again if they are
			// still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
