/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests separately in onStartCommand on the main thread. Each step goes
 * through setStatus, which stores the status both in a field and in a private preferences file, so
 * readStatus, isLoading and isBusy can query it from another component. A loaded or expanded
 * playlist is kept in the static sharedPlaylist and announced with a local broadcast. EXPAND and
 * SAVE work on that stored playlist, so they need an earlier successful LOAD or EXPAND, or a call
 * to setSharedPlaylist.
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
public class Audio584663_PlaylistManager extends IntentService {
	/**
	 * Holds the last value given to setStatus, and broadcastError copies it into its error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest loader, whether it is loading or saving, so that CANCEL and onDestroy can
	 * mark it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist stays available after this service instance is destroyed and to
	 * callers of getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so every later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Prefix shared by the actions, broadcasts and preference file of this
	 * service.
	 */
	public static String getActionPrefix() {
		// The preference file name is this prefix without its trailing dot. The extra keys use a
		// separate "com.briritra.hanishakir.PlaylistManager.extra." prefix, so changing this value
		// does not rename them.
		return "com.briritra.hanishakir.Audio584663.PlaylistManager.";
	}

	/**
	 * Creates an intent that loads a playlist from file, accepting a playlist
	 * of any age.
	 * 
	 * @param filename
	 *            the filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				getActionPrefix() + "action.LOAD", null, context,
				Audio584663_PlaylistManager.class);
		result.putExtra(
				"com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
				filename);
		// The 0 must be put explicitly, because onHandleIntent treats a missing extra as one day
		// (86,400,000 ms), and loadPlaylist accepts any age only when the value is not positive.
		result.putExtra(
				"com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);
		return result;
	}

	/**
	 * Reads the preferences file that setStatus writes and returns UNKNOWN if no status has been
	 * stored yet; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						getActionPrefix().substring(0,
								getActionPrefix().length() - 1),
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN
					.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends as ERROR_SAVING with an error broadcast;
		// a null filename is left out of that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		try {
			// Replaces any loader left from a load, so a later CANCEL or onDestroy acts on this
			// save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast saved playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
					filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			// Only IOException is turned into ERROR_SAVING here; any other exception leaves the
			// status at SAVING.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	// Accessors for sharedPlaylist
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist shared_Playlist) {
		sharedPlaylist = shared_Playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here; any other loader that is running or
		// pending is marked cancelled, and a running or pending expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio584663_PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs.
		super("Audio584663_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String command = intent.getAction();
			if (( getActionPrefix() + "action.LOAD").equals(command)) {
				// LOADING is stored before the filename is checked, so isLoading reports true from
				// here until a final status is written.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(
								"com.briritra.hanishakir.PlaylistManager.extra.FILENAME");
				// Without the extra, only a playlist saved within the last 86,400,000 ms (one day)
				// is accepted.
				long maxAgeMillis = intent.getLongExtra(
						"com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(1000 * 60 * 60 * 24));

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist stores the final status itself: FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING, or it leaves LOADING on cancel.
				final Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);

				// The expander field keeps the expander of the last EXPAND, so a cancelled earlier
				// expansion also makes this load report CANCELLED_LOADING.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Broadcast loaded playlist
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so a receiver that
						// calls getSharedPlaylist gets the playlist whose id it receives.
						setSharedPlaylist(playlist);
						broadcastIntent
								.putExtra(
										"com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
										filename);
						broadcastIntent
								.putExtra(
										"com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast playlist not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					// It is still LOADING if the loader was cancelled.
					broadcastIntent.putExtra(
							"com.briritra.hanishakir.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent
							.putExtra(
									"com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

			} else if (( getActionPrefix() + "action.EXPAND").equals(command)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the stored playlist; without one it fails at once with
				// ERROR_EXPANDING.
				final Playlist oldPlaylist = getSharedPlaylist();
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final Playlist newPlaylist;
				final String basePlaylistId = oldPlaylist.id;
				// Each resource id defaults to 0, which getStringArray cannot resolve, so all four
				// id extras must be given.
				int filesResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID",
						0);
				int titlesResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID",
						0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String filename = intent
						.getStringExtra(
								"com.briritra.hanishakir.PlaylistManager.extra.FILENAME");
				// A null filename passes this check because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					newPlaylist = null;
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander goes into the field before expand runs, so a CANCEL
						// arriving on the main thread can reach it.
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.name);
						if (expander != null) {
							String[] filePaths = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The new playlist keeps the author, category, description and version
							// of the old one.
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							Playlist.PlaylistExpander recipe = expander
									.expand(filePaths, titles,
											descriptions, trackTypes);
							newPlaylist = recipe
									.build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}

				// A cancel during expand is reported as CANCELLED_EXPANDING even if build returned
				// a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					// Broadcast expanded playlist
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the stored playlist means a later SAVE writes the expanded
						// version.
						setSharedPlaylist(newPlaylist);
						broadcastIntent
								.putExtra(
										"com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save comes after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (( getActionPrefix() + "action.SAVE").equals(command)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.briritra.hanishakir.PlaylistManager.extra.FILENAME");
				// With no stored playlist, savePlaylist ends as ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), filename);
			} else if (( getActionPrefix() + "action.CANCEL").equals(command)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is busy; the queued CANCEL then reaches onHandleIntent, which does nothing with
		// it.
		if (intent != null) {
			String command = intent.getAction();
			if (( getActionPrefix() + "action.CANCEL").equals(command)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again only if
				// they are still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name());
				prefsEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio584663_PlaylistManager.readStatus(contextWrapper)
				.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// LOADING and EXPANDING both count as loading.
		PlaylistStatus status = Audio584663_PlaylistManager.readStatus(contextWrapper);
		return status.equals(PlaylistStatus.LOADING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		// SAVING and EXPANDING count as busy, but LOADING does not.
		PlaylistStatus status = Audio584663_PlaylistManager.readStatus(contextWrapper);
		return status.equals(PlaylistStatus.SAVING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, and sets the status in each of
	 * these cases except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so the time spent loading is not added to the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel returns null without changing the status, so it stays LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age
			// exceeds the limit and the result is STALE; a timestamp later than now gives a
			// negative age, which is also STALE.
			long age = now - loader.timestamp;
			// A non-positive maximum age accepts a playlist of any age
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/* Broadcasters */

	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent broadcastIntent = new Intent();
		// The error broadcast always carries the current status name; the filename and playlist id
		// are added only when they are not null.
		broadcastIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.briritra.hanishakir.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.briritra.hanishakir.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
