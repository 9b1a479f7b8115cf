/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. Each step records its progress in a volatile field and in SharedPreferences,
 * and reports results through local broadcasts. The static current playlist is shared between
 * steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE need
 * an earlier LOAD or setCurrentPlaylist. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the active loader or expander. onHandleIntent checks those flags
 * after each long step.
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

public class Audio584661_PlaylistManager extends IntentService {

	/**
	 * Mirrors the value setStatus writes to preferences; broadcastError copies it into every error
	 * broadcast, and onDestroy reads it to decide whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled; // to handle the case where cancel is
										// called before onHandleIntent starts
	private static Playlist currentPlaylist;  // maintain the current playlist
												// in memory
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load or save, and read from the main thread by onStartCommand and
	 * onDestroy; volatile so they see the current instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by the EXPAND branch before it expands, so a CANCEL arriving mid-expansion can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio584661_PlaylistManager() {
		// The name given to IntentService for its worker thread.
		super("Audio584661_PlaylistManager");
	}

	// This includes all of the actions and broadcasts recognized by the
	// PlaylistManager:
	public static String getActionPrefix() {
		// Action and broadcast names begin with this prefix, but extra keys use
		// com.briritra.hanishakir.PlaylistManager. without the Audio584661 segment.
		return "com.briritra.hanishakir.Audio584661.PlaylistManager.";
	}
	static Intent createLoadIntent(final Context context,
		final String filename) {

		// An explicit intent aimed at this service class, so it does not rely on action matching
		// to be delivered.
		final Intent intent = new Intent(
			"com.briritra.hanishakir.Audio584661.PlaylistManager.action.LOAD",
			null, context,
			Audio584661_PlaylistManager.class);
		intent.putExtra(
			"com.briritra.hanishakir.PlaylistManager.extra.FILENAME", filename);

		// a maximum age of 0 disables the staleness check
		intent.putExtra(
			"com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Static, so the playlist outlives each service instance; callers on other threads see
	 * whatever the last LOAD or EXPAND stored.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// convenience methods to check the saved status

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// These helpers read the status persisted by setStatus, not the live field, so they work
		// while no service instance exists.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
		final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return status ==  PlaylistStatus.LOADING || status ==
			PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status ==  PlaylistStatus.SAVING || status ==
			PlaylistStatus.EXPANDING;
	}

	// read the most recent known status from the preferences, since
	// onHandleIntent might not be running:
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		// Same preference file name and STATUS key that setStatus writes.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.briritra.hanishakir.Audio584661.PlaylistManager",
			Context.MODE_PRIVATE);

		final String UNKNOWN_STATUS = PlaylistStatus.UNKNOWN.name();
		// A missing key yields UNKNOWN without calling valueOf.
		if (prefs != null && prefs.contains("STATUS")) {
			final String name = prefs.getString("STATUS", UNKNOWN_STATUS);
			// valueOf expects the exact enum name that setStatus stores.
			return PlaylistStatus.valueOf(name);
		}

		return PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained here because onCreate runs before any onHandleIntent call; every broadcast
		// below goes through this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel any loading or expanding that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {

			// The state is set directly instead of through a cancel method, and only when the
			// status is not SAVING, so an in-progress save is not interrupted.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread even while onHandleIntent is busy, which lets CANCEL reach a
		// running loader or expander. The intent is still passed to super, which queues it; the
		// CANCEL branch in onHandleIntent then does nothing.
		if (intent != null) {
			final String receivedIntentAction = intent.getAction();
			if ("com.briritra.hanishakir.Audio584661.PlaylistManager.action.CANCEL"
					.equals(receivedIntentAction)) {

				// Remember that cancel was called, in case it arrives
				// before onHandleIntent starts.
				cancelled = true;
				if (loader != null) {
					loader.state = 
					    Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Runs on the worker thread; the cancel flags are re-checked after each
	// long-running step.
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String receivedIntentAction = intent.getAction();
			if ("com.briritra.hanishakir.Audio584661.PlaylistManager.action.LOAD"
					.equals(receivedIntentAction)) {

				// LOADING is recorded before the filename is validated, so readStatus reports
				// activity from the start.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					"com.briritra.hanishakir.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms applies only when the extra is absent;
				// createLoadIntent always supplies 0, which disables the age check.
				final long
				max_disk_cache_age_millis = intent.getLongExtra(
					"com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename ends the load with ERROR_LOADING and an error broadcast
				// that carries no playlist ID.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // no playlist ID yet
					return;
				}

				// attempt to load the playlist from disk
				final Playlist loadedPlaylist = loadPlaylist(filename,
					max_disk_cache_age_millis);

				// double-check whether loading was cancelled:
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

					// Cancellation is checked after loadPlaylist returns, because the load runs
					// synchronously on this thread and can only be flagged meanwhile.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); // no playlist ID yet
					return;
				}

				// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled loader; the
				// STATUS extra tells the receiver which one.
				if (loadedPlaylist == null) {
					// Broadcast that the playlist was not loaded (e.g. the
					// saved copy was stale or missing):
					final Intent broadcastIntent =
						new Intent();
					broadcastIntent.setAction(
						"com.briritra.hanishakir.Audio584661.PlaylistManager"
						+ ".broadcast.PLAYLIST_NOT_LOADED");

					// This is the default category value:
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Pass along the status:

					broadcastIntent.putExtra(
						"com.briritra.hanishakir.PlaylistManager"
						+ ".extra.STATUS", status.name());
					broadcastIntent.putExtra(
						"com.briritra.hanishakir.PlaylistManager"
						+ ".extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}

				// Something was loaded:
				if (loadedPlaylist != null) {

					final Intent intentFromAudioService =
						new Intent();
					intentFromAudioService.setAction(
						"com.briritra.hanishakir.Audio584661.PlaylistManager"
						+ ".broadcast.PLAYLIST_LOADED");

					// This is the default category value:
					intentFromAudioService.addCategory(
						Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced only when a load succeeds; failed loads
					// leave the previous one in place.
					currentPlaylist = loadedPlaylist;

					// DO put the file name in this case, b/c just loaded
					// from a file:
					intentFromAudioService.putExtra(
						"com.briritra.hanishakir.PlaylistManager"
						+ ".extra.FILENAME", filename);
					intentFromAudioService.putExtra(
						"com.briritra.hanishakir.PlaylistManager"
						+ ".extra.PLAYLIST_ID",
						 	loadedPlaylist.id);

					// Send the broadcast:
					broadcastManager.sendBroadcast(intentFromAudioService);

				}
			} else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.action.EXPAND"
					.equals(receivedIntentAction)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local copy of the static field, so a setCurrentPlaylist call during
				// expansion does not change which playlist is expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				// Each resource ID defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager."
						+ "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager."
						+ "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager."
						+ "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.briritra.hanishakir.PlaylistManager."
						+ "extra.TRACK_TYPES_RES_ID", 0);

				// Additional information about saving the playlist:

				String filename = intent.getStringExtra(
					"com.briritra.hanishakir.PlaylistManager"
					+ ".extra.FILENAME");
				boolean resave = false;  //don't resave unless asked to

				// Resaving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
				// empty. A null filename passes this check, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if ("".equals(filename) == false && intent.getBooleanExtra(
						"com.briritra.hanishakir.PlaylistManager"
						+ ".extra.SAVE_AFTER_EXPANDING", false)) {

					resave = true;
				}

				final Playlist newlyExpandedPlaylist;

				// 1.  Cancel the expansion if cancel was called
				if (cancelled) {
					// A cancel that arrived before expansion started ends the step here, and the
					// broadcast carries the playlist ID.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistToExpand.id);
					newlyExpandedPlaylist = null;
					return;
				} else if (playlistToExpand == null) {
					newlyExpandedPlaylist = null;
				} else {

					// 2.  Expand from the given resources
					final Resources resources = getResources();
					if (resources == null) {
						newlyExpandedPlaylist = null;
					} else {

						// Stored in the field before the resource arrays are read, so
						// onStartCommand or onDestroy can cancel it during expand.
						expander =
							new Playlist.PlaylistExpander(
							playlistToExpand.id,
							playlistToExpand.name);
						if (expander == null) {
							newlyExpandedPlaylist = null;
						} else {

							final String[] files =
								resources.getStringArray (
									filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(
								descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(
								trackTypesResId);

							// Description, category, author and artwork are copied over because
							// the constructor takes only the id and name.
							expander.description =
								playlistToExpand.description;
							expander.category =
								playlistToExpand.category;
							expander.author =
								playlistToExpand.author;
							expander.artwork =
								playlistToExpand.artwork;
							newlyExpandedPlaylist =
								expander.expand(files,
								titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns, so a cancel during expansion discards the result
				// even if build produced one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}

				if (newlyExpandedPlaylist != null) {

					// AudioService is told about the expanded playlist before the broadcast goes
					// out and before the shared playlist is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newlyExpandedPlaylist);
					if (newlyExpandedPlaylist != null) {

						final Intent intentFromAudioService =
							new Intent();
						intentFromAudioService.setAction(
							"com.briritra.hanishakir.Audio584661.PlaylistManager"
							+ ".broadcast.PLAYLIST_EXPANDED");

						// This is the default category value:
						intentFromAudioService.addCategory(
							Intent.CATEGORY_DEFAULT);

						currentPlaylist = newlyExpandedPlaylist;

						intentFromAudioService.putExtra(
							"com.briritra.hanishakir.PlaylistManager"
							+ ".extra.PLAYLIST_ID",
								newlyExpandedPlaylist.id);

						// Send the broadcast:
						broadcastManager.sendBroadcast(intentFromAudioService);
					}

					// Saving runs after the EXPANDED broadcast; savePlaylist then overwrites the
					// status with SAVING and then SAVED or ERROR_SAVING.
					if (resave) {
						savePlaylist(newlyExpandedPlaylist, filename);
					}

				} else {

					// Something went wrong, so report an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}

				return;

			} else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.action.SAVE"
					.equals(receivedIntentAction)) {

				// SAVE works on whatever the shared playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(
					"com.briritra.hanishakir.PlaylistManager"
					+ ".extra.FILENAME");

				savePlaylist(playlistToSave, filename);

			} else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.action.CANCEL"
					.equals(receivedIntentAction)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the saved copy loads and is fresh enough, and sets the status
	 * on each path. A cancelled loader returns null and leaves the status at LOADING; the caller
	 * then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
	final long maxDiskCacheAgeMillis) {

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		Playlist loadedPlaylist = null;
		try {

			final long timeWhenLoading = System.currentTimeMillis();

			// The timestamp compared below is read from the loader after this call.
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} else {
				// Example: loading at 1000 with a timestamp of 400 gives an age of 600. With a
				// maximum of 500 the result is STALE; with a maximum of 0 it is FRESH. A negative
				// age, meaning a timestamp after the load time, is STALE unless the maximum is 0
				// or less.
				final long diskCacheAgeMillis = timeWhenLoading
						- loader.timestamp;
				// a maximum age of 0 or less disables the staleness check
				if (maxDiskCacheAgeMillis <= 0 ||
				(diskCacheAgeMillis <= maxDiskCacheAgeMillis &&
				diskCacheAgeMillis >= 0)) {

					loadedPlaylist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);

				} else {

					setStatus(PlaylistStatus.STALE);
				}
			}

		} catch (FileNotFoundException ex) {

			// no saved copy found
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();

			// Something probably went wrong loading the input data from
			// disk:
			setStatus(PlaylistStatus.ERROR_LOADING);
			

		}

		return loadedPlaylist;

	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it saves
	 * through a new loader and broadcasts PLAYLIST_SAVED on success, or an error broadcast on
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist,
	final String filename) {

		if (playlist == null || filename == null ||
				"".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent saveIntent = new Intent();
					saveIntent.setAction(
						"com.briritra.hanishakir.Audio584661.PlaylistManager"
							+ ".broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(
						"com.briritra.hanishakir.PlaylistManager"
							+ ".extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveIntent);

				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes the live field first, then persists the status with commit(), which writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		// Also save to the shared preferences so that the status can be
		// read while the service is not running.
		final SharedPreferences prefs = getSharedPreferences(
			"com.briritra.hanishakir.Audio584661.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}

		}
	}

	/**
	 * Sends the current status field, so every caller sets its error status before calling this.
	 */
	private void broadcastError(final String filename,
		final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(
			"com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager"
			+ ".extra.STATUS", status.name());

		// add the file name and the playlist ID only if they were given
		if (filename != null) {
			intent.putExtra(
				"com.briritra.hanishakir.PlaylistManager"
							+ ".extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.briritra.hanishakir.PlaylistManager"
				+ ".extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
