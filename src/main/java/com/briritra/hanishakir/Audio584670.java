package com.briritra.hanishakir;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also receives the adapter's
 * row clicks and row context-menu requests, so every user action on this screen ends up in one of
 * onClick, onItemClick, onItemContextMenu, onOptionsItemSelected or onContextItemSelected.
 */
public class Audio584670 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabled = true;

	// Service Receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the broadcast action. STATE_CHANGED carries the playback state as an enum
		 * name; the other actions carry a title, a position or an error text in their extras.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service holds a different playlist, or none, so
			// playback started from another screen does not change this one's seek bar, buttons or
			// title.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action)) {
				// STATE_CHANGED
				String stateStr = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
				intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException if the STATE extra is missing.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playerState) {
				// Paused keeps the current position on screen and starts the blinker, which
				// toggles the time text until a Preparing, Playing or Stopped state calls
				// stopBlinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Preparing means a new track is loading: the title comes from the service and the
				// seek bar and time text go back to zero before any duration is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// refreshPlaybackUi rereads duration and position from the service and, while
				// playing, starts the once-a-second progressUpdater chain.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					// seekBar is nulled in onStop, so after a restart it may not be looked up yet;
					// it is fetched here so the reset below still reaches the view.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Only a real track title is cleared; the "no track" placeholder is left in
					// place. For example a shown title "Song A" becomes empty, while the
					// placeholder stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the whole list so each row's playing or paused
				// indicator follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// NOW_PLAYING_TEXT_CHANGED
				String nowPlayingText = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the "no track" string. When a text does
				// arrive while the service is stopped and a real title is on screen, it is
				// replaced by an empty string, so a stopped player keeps a blank title instead of
				// the last track name.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action)) {
				// TRACK_CHANGED
			} else if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// refreshPlaybackUi set from getDuration; a missing extra counts as 0.
					int position = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.briritra.hanishakir.broadcast.ERROR".equals(action)) {
				// ERROR
				String errorMessage = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
				// A missing error text leaves the current title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Ringtone Receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Playlist Manager Receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, reapply
		 * the stored shuffle and repeat modes, sync it with the service and redraw; NOT_LOADED
		 * falls back to expanding, and ERROR only stops the refresh spinner for a failed
		 * expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean shouldSyncWithService;
			if ("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced, so the comparison is against the
				// playlist that was on screen. Service not bound gives false; a bound service with
				// no playlist gives true; otherwise it is true only when the service is playing
				// this same playlist, so another screen's playback is not taken over.
				shouldSyncWithService = audioService != null && audioService.getPlaylist() != null
						? audioService.getPlaylist().isSameAs(playlist)
						: audioService != null;

				// Modes are read from preferences rather than from the loaded file, so the user's
				// latest shuffle and repeat choice overrides whatever was saved with the playlist.
				Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

				// The manager hands the result over through a static field; null means there is
				// nothing to apply and the broadcast has no effect.
				Playlist newPlaylist = Audio584670_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Runs before the list refresh, so the current index it copies from the
					// service's track is what the adapter shows.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Only the load path saves here; an expansion is saved by the manager itself
					// because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (shouldSyncWithService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// If the service is paused on this playlist the time text resumes blinking,
					// since the refresh above may have left it steady.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Reached when the manager could not use the saved file, for example when it was
				// older than the maximum age sent by loadPlaylist; rebuilding the playlist from
				// the resource arrays starts the spinner again.
				expandPlaylist();
			} else if ("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				shouldSyncWithService = audioService != null && audioService.getPlaylist() != null
						? audioService.getPlaylist().isSameAs(playlist)
						: audioService != null;

				Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio584670_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (shouldSyncWithService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist came back, so the spinner started by expandPlaylist
				// ends in both cases.
				stopRefreshIndicator();
			} else if ("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignored
			} else if ("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is a PlaylistStatus name parsed with valueOf, which throws on an
				// unknown name; only ERROR_EXPANDING changes the UI, by ending the refresh
				// spinner.
				String statusStr = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusStr != null) {
					status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles the cache service's records with the files
	 * on disk and with the service's live playback state. doInBackground returns whether any
	 * record was rewritten, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check and
		 * reads the activity's fields from the worker thread.
		 */
		Audio584670 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean online = NetworkUtils.isStorageAvailable();
				boolean onWifi = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist the current item is
					// AudioItem.empty(), so no row is treated as the playing one.
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i = 0;
					int count = activity.playlist.size();
					while (i < count) {
						// Checked once per item, so the cancel(true) from onStop ends the pass
						// between items.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							boolean isCurrentTrack = isCurrentItem;

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record flagged as downloaded keeps the flag only when its file
								// name is non-empty, the first check passes and the file exists;
								// otherwise the flag is cleared. For example a record with
								// fileName "" always loses the flag.
								if (cacheItem.downloaded) {
									boolean validFile = false;
									if (online && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										validFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))
												.exists();
									}
									if (!validFile) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = false;
									if (online && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {

										validFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))
												.exists();
									}
									if (validFile) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are only sent for download when the second check
								// passes, the item is cacheable and it is not a live stream.
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									// start download
									if (item.isCacheable()) {
										if (!item.type.isLive()) {
											activity.cacheService.requestDownload(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isActivePlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// This runs for the current track even when the cache service does not
							// track its uri, so the row reflects the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service writes
							// nothing.
							if (isActivePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}

						i += 1;
					}
				} else {
					// Without a bound audio service only the file-consistency checks run; no
					// playback marks are written.
					int i = 0;
					int count = activity.playlist.size();
					while (i < count) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean validFile = false;
									if (online && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										validFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))
												.exists();
									}
									if (!validFile) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = false;
									if (online && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										validFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))
												.exists();
									}
									if (validFile) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}

						i += 1;
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isCancelled()) {
			} else if (result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	// Show Track Info
	int appNameId = -1;

	/**
	 * The track info fields hold exactly what onPrepareDialog shows; onSaveInstanceState stores
	 * them so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched and the task fetching them. Both are set while the
	 * progress dialog is up and cleared when the result is shown, the dialog is cancelled or the
	 * activity is destroyed; the item is also saved under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
	 * dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	View trackInfoView;
	/**
	 * Compared by isNewHtml with a live item's uri: when they are equal, onPrepareDialog skips the
	 * metadata fetch and shows the dialog with empty info. Saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be on screen; OK or cancel clears it. onCreate also uses
	 * it to pass a zero maximum age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	// End Of Show Track Info

	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the time text between visible and invisible, so the current position
		// flashes while paused; stopBlinking forces it back to visible.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Pending Requests
	private int pendingRequestCode = -1;
	/**
	 * A sound request that is waiting on a dialog, the settings screen or a permission prompt: the
	 * code is 1, 2 or 3 for ringtone, notification or alarm, and pendingRequestType holds the
	 * playlist position of the track. -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;

	// Toolbar Color
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again;
	 * mutedColor tints the shuffle and repeat icons when their mode is off.
	 */
	private int accentColor = -536870913;
	private int mutedColor = -536870913;

	/**
	 * Whether the track list has to be expanded by the playlist manager; decides between loading
	 * or building the playlist in onCreate, and gates the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until cacheServiceConnection connects; context-menu actions that need it fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * The playlist shown in the list. It is replaced by a loaded or expanded playlist, or by the
	 * service's own instance when onServiceConnected finds the two are the same.
	 */
	private Playlist playlist;

	// Show/Hide Menu Options
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;

	// Playback Service
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested stops a second
	 * bindService call before the connection arrives. onStop unbinds when either is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service reference, refreshes the UI from it, then reconciles playlists: if the
		// service already plays the same playlist the activity adopts the service's instance, if
		// it has none the activity hands over its own, and if it plays another one that playlist
		// is left alone. A pending autoplay runs last.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We've bound to AudioService, casted
			// the IBinder and gotten AudioService instance.

			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) iBinder;
			// The reference can yield null; every later step in this method checks audioService
			// first.
			audioService = binder.serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before any playlist handover so the seek bar and title show
			// whatever the service is already doing.
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				boolean serviceHasPlaylist = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so it is replaced by this activity's
				// playlist below.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					serviceHasPlaylist = true;
				}
				if (serviceHasPlaylist) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Taking the service's instance keeps the current index and playback state
						// in one shared object, so list indicators match the service.
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the AutoPlayTrack extra wins over starting at track 0;
				// both markers are cleared so autoplay fires at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};

	// Cache Service
	private AudioCacheApi audioCacheApi;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We've bound to AudioCacheService, casted
			// the IBinder and gotten AudioCacheService instance.

			ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) iBinder;
			// The binder hands out the cache service; it is used directly by the context-menu
			// actions and by the cache sync task.
			cacheService = binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and the per-activity file is then merged
			// into it and deleted, so its records end up in the selected file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio584670_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			cacheBound = false;
			// Only the API handle is dropped here; cacheService keeps its last reference.
			audioCacheApi = null;
		}
	};

	private boolean cacheBound;

	/**
	 * The title text last set by setTrackTitle. Comparisons against the "no track" string use it
	 * to decide whether an incoming title may replace what is shown, and it is saved as
	 * "StatusText".
	 */
	private String statusText;
	private TextView trackTitleView;
	private boolean titleBlinkOn = false;
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch, -1 when none; consumed once by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit track is set, autoplay starts at track 0; cleared once it has been
	 * handled.
	 */
	private boolean pendingAutoPlay;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * refreshMenuItem holds the refresh action while the menu has one; refreshNeeded decides
	 * whether that action is kept, and progressWhenReady records that the spinner was asked for
	 * before the menu existed so onCreateOptionsMenu can start it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshNeeded;
	private boolean progressWhenReady;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	PlayerType playerType = PlayerType.STREAM;

	// Utils
	private String buildTrackLabel(AudioItem item) {
		// Builds the text shared for a track. With a title, album, artist and year are appended in
		// that order inside parentheses, each only when non-empty and separated by commas, and a
		// stream's uri follows after a space. Example: title "Song", empty album, artist "Ann",
		// year "1999" gives "Song (Ann, 1999)". Without a title the uri alone is used. The result
		// is wrapped in the listening_to format.
		final String emptyString = "";
		String trackLabel = null;

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackLabel = item.title;
				boolean hasTags = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.year != null && item.year.length() > 0;
				boolean hasExtraInfo = hasTags || hasArtist || hasAlbum;

				if (hasExtraInfo) {
					trackLabel += " (";
					if (hasTags) {
						trackLabel += item.album;
						if (hasArtist) {
							trackLabel += ", " + item.artist;
						}
						if (hasAlbum) {
							trackLabel += ", " + item.year;
						}
					} else if (hasArtist) {
						trackLabel += item.artist;
						if (hasAlbum) {
							trackLabel += ", " + item.year;
						}
					} else if (hasAlbum) {
						trackLabel += item.year;
					}
					trackLabel += ")";
				}

				if (item.isStream()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					trackLabel = item.uri;
				}
			}

			// Null only when the item has neither a title nor a uri; the format then receives an
			// empty string.
			if (trackLabel == null) {
				trackLabel = emptyString;
			}
		} else {
			trackLabel = emptyString;
		}

		return getString(R.string.listening_to, trackLabel);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584670_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and the local playlist, updates the icon, then stores
		// the name under "REPEAT_MODE", the key loadRepeatMode reads, so the next toggle or menu
		// check starts from this value.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;

		// The local playlist is reshuffled every time SHUFFLE is set, even when it already was in
		// that mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// The service's playlist gets the same mode, but is only reshuffled when hasSameItems
		// reports false against the local playlist, or when there is no local playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void requestWriteSettings(final int requestCode, final int position) {
		// Keeps the request so onActivityResult can resume it, then asks the user for
		// confirmation. OK opens the system write-settings screen for this package with request
		// code 50; Cancel, dismissal or any other button clears the pending request.
		pendingRequestCode = requestCode;
		pendingRequestType = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				case Dialog.BUTTON_POSITIVE:
					// This screen exists from Android M onward; callers only come here when
					// canWriteSettings is false, which cannot happen on older releases.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.briritra.hanishakir"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void requestSetSound(final int requestCode, final int position) {
		// Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it the permission is requested,
		// after an explanation dialog when the platform suggests one, using the sound code as
		// request code so onRequestPermissionsResult can finish the job. With it the code is
		// mapped to a RingtoneManager type, setSound runs at once and the pending request is
		// cleared.
		pendingRequestCode = requestCode;
		pendingRequestType = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// Uses the stored code, which equals requestCode unless another
							// request replaced it while the dialog was open.
							ActivityCompat.requestPermissions(Audio584670.this, permissions, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// Permission granted
			switch (requestCode) {
			// Request codes 1 to 3 map to the ringtone, notification and alarm types.
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	private boolean canWriteSettings() {
		// Before Android M write-settings access needs no runtime grant, so the check reports
		// true.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * index is a playlist position. Live streams are refused, and a ringtone is refused
	 * on devices without telephony. The work is done by SetRingtoneService.
	 */
	private void setSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		// Every refusal ends in a toast naming the sound type through getSoundTypeName; only when
		// storage is mounted, a playlist exists and the index resolves to an item does the request
		// go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// isTelephonyAvailable is true when no TelephonyManager is available, so
						// only devices reporting PHONE_TYPE_NONE are refused a ringtone.
						if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio584670.this, SetRingtoneService.class);
							intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
							// The playlist folder travels with the item so the service can resolve
							// a relative uri.
							intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
		// counts as absent.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setCurrentTimeText(String timeText) {
		// The view is looked up lazily and cached; a null lookup, for example before the controls
		// are inflated, makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so saved state and the "no
		// track" comparisons still see the new title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up; forcing it visible keeps a blink
		// stopped on an off tick from leaving the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshIndicator() {
		// When the menu does not exist yet, progressWhenReady is set so onCreateOptionsMenu starts
		// the spinner once the refresh item is there.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}

		progressWhenReady = !(refreshMenuItem != null);
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressWhenReady = false;
	}

	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that does not match the one on screen but is the same
		// playlist as newPlaylist, the service's current track is located in newPlaylist: the
		// service's own index is kept when it still points at the current item, otherwise the item
		// is searched by identity and then by uri. A different playlist in the service returns
		// early, leaving the service untouched. Example: the service's index is -1 and its current
		// item sits at index 5 of newPlaylist, so index 5 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on as the current one
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service holds a playlist, so list indicators start from the
				// service's playing, paused or stopped state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service has no playlist or the playlists were reconciled above; the
			// service then plays from newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void expandPlaylist() {
		// Seeds the manager with an empty playlist carrying the name, stored modes and id, then
		// sends the resource array ids so the manager builds the tracks in the background.
		// SAVE_AFTER_EXPANDING makes it write the result to the JSON file, and the outcome returns
		// as a PLAYLIST_EXPANDED or ERROR broadcast; the spinner runs until then.
		Intent intent = new Intent("com.briritra.hanishakir.Audio584670.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio584670_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio584670/playlist_1023639_845013_584670";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		// The class name serves as the playlist id, the same value onCreate assigns, so playlists
		// built either way carry the same id.
		expander.id = getClass().getName();

		Audio584670_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584670_track_files);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584670_track_titles);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio584670_track_descriptions);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio584670_track_types);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584670_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshIndicator();
	}

	private void savePlaylist() {
		// The playlist is published through the manager's static field before the SAVE intent is
		// sent, so the manager finds it when it handles the request.
		Intent intent = new Intent("com.briritra.hanishakir.Audio584670.PlaylistManager.action.SAVE", null, this,
				Audio584670_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584670_playlist.json");
		Audio584670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// The maximum age of the saved file travels as MAX_AGE_MILLISECS; the manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.briritra.hanishakir.Audio584670.PlaylistManager.action.LOAD", null, this,
				Audio584670_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584670_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void refreshPlaylistView() {
		// Creates the adapter on the first call and afterwards only swaps its playlist, then
		// scrolls to the row saved under "listIndex" by savePlaybackState. Autoplay is only
		// attempted here when the service is already bound; otherwise onServiceConnected handles
		// it.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio584670);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				boolean isSamePlaylist;

				// Autoplay only fires while the service is stopped, or is paused on a different
				// playlist. autoPlayTrack is cleared either way.
				if (autoPlayTrack >= 0) {
					isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}
				} else {
					// With no autoplay pending there is nothing to clear, so the method returns
					// without touching pendingAutoPlay.
					return;
				}

				pendingAutoPlay = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A fixed file name, unlike getPreferences, which is tied to this activity and holds only
		// the list position and playback state.
		return getSharedPreferences("com.briritra.hanishakir.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// The stored name is parsed with valueOf, which throws if it is not a ShuffleMode
		// constant; a missing key gives SEQUENTIAL. The fallbacks below only apply when no
		// preferences object is available.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Same lookup as loadShuffleMode: a missing "REPEAT_MODE" gives OFF and an unknown stored
		// name makes valueOf throw.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is, together with the playlist's
		// state name and current index, in this activity's own preferences. Called from onPause
		// and before a manual refresh, so the list can scroll back to where it was.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void playTrackAt(int index) {
		// The local current index moves first, even when nothing can be played. The item is read
		// through the adapter, so an out-of-range index or a missing adapter sends nothing;
		// otherwise the service gets this playlist and a play intent carrying the index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index);

				this.startService(intent);
				// The cached title view is dropped, so the next setTrackTitle looks it up again.
				trackTitleView = null;

				// The play intent doubles as the bind intent; once connected, onServiceConnected
				// refreshes the UI instead of the else branch here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds this same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title only replaces an empty or placeholder title, so an error
					// message or a broadcast title already on screen is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					// -1 means the service has no position yet; the bar and text show zero
					// instead.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// update progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// clear progress bar
					seekBar.setProgress(0);
				}

				// Only drags by the user seek; setProgress calls from the updater report fromUser
				// false and are ignored. The seek is sent only while the service still holds this
				// playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// refresh the whole recycler view to ensure all items status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this playlist; otherwise play
		// shows. Example: isPlaying true while another playlist plays still shows play. Exactly
		// one of the two is visible.
		boolean playClicked = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playClicked) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playClicked) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only recolors whatever image the button has; the other modes reset the
			// shuffle image and mute it.
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK switches to the repeat-one image; ALL_TRACKS and OFF use the plain repeat
			// image, with the accent color for ALL_TRACKS and the muted color for OFF.
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void applyThemeColors(int accentColorOverride) {
		// -1 means no override: the accent then comes from the toolbar theme's primary color when
		// that theme attribute exists, and otherwise keeps its previous value. mutedColor starts
		// equal to the accent and is replaced by the theme's secondary color, with the accent
		// passed as its fallback.
		if (accentColorOverride == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeResId));
			}
		} else {
			accentColor = accentColorOverride;
		}

		mutedColor = accentColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			mutedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView previousButton = (ImageView) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is created once with empty text and reused.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing by back or outside touch goes to cancelListener instead.
		dialogBuilder.setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNewHtml(String url) {
		// True for any non-null url other than the one stored in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
	 * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
	 * fields.
	 */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		// May be called off the UI thread, so the dialog work is posted to the handler created
		// with the activity. The progress dialog is removed, the texts are built from the result,
		// artist, album and year are cleared, and showDialog makes onPrepareDialog fill the info
		// dialog from these fields.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// The comparison with TrackInfo2.empty() is by reference.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// The stream's current song goes under the track title after a blank
							// line; for example "Station" and "Artist - Song" give "Station", an
							// empty line, then "Artist - Song".
							trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						// A non-zero streamStatus selects the online text; listener counts and
						// bitrate follow on separate lines.
						trackInfoShoutcast = getString(info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(track.uri);
				}
			});
		}
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// OnCreate
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved state, picks up an autoplay request, then
		// gets the playlist: it waits for a load or expansion already running, loads the saved
		// file for an expandable playlist, or builds the playlist directly from resource arrays.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio584670_activity_title);
		// The stub is replaced by the music_controls layout; an inflated id of NO_ID keeps the id
		// declared in that layout.
		ViewStub infoVS = (ViewStub) findViewById(R.id.music_controls);
		if (infoVS != null) {
			infoVS.setLayoutResource(R.layout.music_controls);
			infoVS.setInflatedId(View.NO_ID);
			View v = infoVS.inflate();
			if (v == null) {
				infoVS.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = ActivityUtils.getAppNameId(this);
		}

		boolean isNewInstance = true;
		boolean trackInfoPending = false;

		// A restored instance rebuilds the track info state; trackInfoPending is true when the
		// info dialog was open or a fetch was still running, and this lowers the maximum age
		// passed to loadPlaylist below.
		if (savedInstanceState != null) {
			isNewInstance = false;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh launch, so recreating the activity does not start the track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// A load or expansion still running, for example from a previous instance, is not
		// requested again; its result arrives through the receiver registered in onStart. A new
		// instance still has to work out whether the playlist is expandable, and the spinner
		// resumes when an expansion is running.
		if (Audio584670_PlaylistManager.isLoadingOrExpanding(this)) {
			if (isNewInstance) {
				// The chained assignment sets refreshNeeded and playlistExpandable to the same
				// value.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio584670_track_types, R.array.Audio584670_track_files);
			}

			if (Audio584670_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio584670_track_types, R.array.Audio584670_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours. Example: a fresh start with no dialog passes 86400000;
				// a recreation with the info dialog open passes 0.
				long loadMaxAgeMillisecs = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				loadPlaylist(loadMaxAgeMillisecs);
			} else {
				// A non-expandable playlist is filled from the resource arrays right away and
				// shown without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio584670/playlist_1023639_845013_584670";

				expander = expander.withTracks(this, R.array.Audio584670_track_files, R.array.Audio584670_track_titles,
						R.array.Audio584670_track_descriptions, R.array.Audio584670_track_types);
				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the theme's colors; onToolbarSwatchReady may apply a swatch accent later.
		applyThemeColors(-1);
	}

	private int lastRotation = -1;

	// end onCreate

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is inflated once here and kept in trackInfoView; onPrepareDialog
		// refills it each time the dialog is shown. Closing it by OK or cancel clears
		// showingTrackInfo, so it is not brought back after recreation.
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GET_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog so the next request builds a new one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider line and text only when its field is
				// non-empty and hides all three otherwise; the album, year, shoutcast and
				// description sections below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.ProgressListener listener = new Audio584670$16(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					// A live stream whose uri equals lastBadHtml is shown at once with empty
					// metadata instead of being fetched again.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener listener = new Audio584670$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, which the catch below handles.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// On failure the pending state is cleared before a runnable is posted to
						// the handler.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio584670$18(this, item));
						}
						return;
					}
				}
				HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Audio584670$19(this));
			}
		}
	}

	// onPause
	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are saved whenever the activity leaves the
		// foreground.
		savePlaybackState();

		configChanging = false;
	}

	// onRestart
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on restart: after an expansion the playlist is
		// expanded again, after a save it is reloaded with a maximum age of 86400000 ms, that is
		// 24 hours; any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio584670_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long loadMaxAgeMillisecs = 86400000L;
				loadPlaylist(loadMaxAgeMillisecs);
			}
		}
	}

	// end onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// onResume
	@Override
	protected void onResume() {
		super.onResume();
	}

	// end onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change before the activity is destroyed; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved as its item so onCreate can mark the restore as pending and
		// the progress dialog can fetch again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The key must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise it is not written and onCreate's default of 0 applies.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// end onSaveInstanceState

	// onDestroy
	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped; stopping the blinker keeps its
		// ticks from touching views after destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	// end onDestroy

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		// Binds to AudioService when neither bound nor already binding, registers the three local
		// receivers (each reference is nulled in onStop, so they are registered again on every
		// start), then refreshes the UI from whatever the service reference currently holds.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;

				Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter playerIntentFilter = new IntentFilter("com.briritra.hanishakir.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.briritra.hanishakir.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.briritra.hanishakir.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.briritra.hanishakir.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter receiverIntentFilter = new IntentFilter(
					"com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
			receiverIntentFilter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, receiverIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.briritra.hanishakir.Audio584670.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
		// cache sync, unbinds, unregisters every receiver and drops view references so the next
		// onStart looks them up fresh.
		super.onStop();

		if (playlistExpandable) {
			boolean busy = Audio584670_PlaylistManager.isSavingOrExpanding(this);
			if (!busy) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			// Unbinding also covers a bind still in progress, so a connection requested by onStart
			// or playTrackAt is released.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means the swatch has no background color and the control bar keeps its own; the
		// accent is passed on, where -1 again selects the theme's color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen. The result code is not used; the
		// permission is checked again, and when granted the pending request resumes through
		// requestSetSound, which may still have to ask for storage access.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestSetSound(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned to the toolbar when enabled. The refresh item is kept only
		// when refreshNeeded; if a spinner was requested before the menu existed, it starts now
		// that the item is available.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			MenuItem item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (progressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (menuShuffleMode != null) {
			SubMenu menuModeOptions = menuShuffleMode.getSubMenu();
			if (menuModeOptions != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int selectedMode = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuModeItem = menuModeOptions.findItem(selectedMode);
				if (menuModeItem != null) {
					menuModeItem.setChecked(true);
				}
			}
		}

		MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuRepeatMode != null) {
			SubMenu menuRepeatOptions = menuRepeatMode.getSubMenu();
			if (menuRepeatOptions != null) {
				// OFF and any mode not listed below check the repeat-off item.
				int selectedOption = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					selectedOption = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedOption = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				MenuItem menuRepeatItem = menuRepeatOptions.findItem(selectedOption);
				if (menuRepeatItem != null) {
					menuRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items report handled as false so the base class also sees them; the repeat
		// items act only when a playlist exists.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before the playlist is expanded again, so the list can
			// scroll back to it afterwards.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			break;
		case R.id.share: {
			// The service's track is preferred: its title wrapped in listening_to unless it is
			// empty or the "no track" placeholder, then a stream's uri after a space. Without a
			// service track the local current item is described by buildTrackLabel, and an empty
			// result falls back to the app name.
			String track = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					track = buildTrackLabel(currentItem);
				}
			}

			if (track.length() == 0) {
				track = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, track);
			startActivity(intent);
			break;
		}
		case R.id.goto_current_track:
			// Scrolls to the current track, or explains with a toast that there is none.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the playlist index and the group id the action, as set up in
		// onItemContextMenu; NO_POSITION goes to the base class.
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		case 6: {
			// The item becomes pendingItem before showDialog so onPrepareDialog knows which track
			// to fetch.
			AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
			if (audioItem != null) {
				pendingItem = audioItem;
				showDialog(DIALOG_GET_TRACK_INFO);
			}
		}
			return true;
		case 16: {
			boolean isPlayingThis = false;
			if (audioService != null && playlist != null) {
				// Pause and stop are sent only when the chosen row is the service's current track
				// on this playlist.
				isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			}
			if (isPlayingThis) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
			return true;
		case 17: {
			boolean isPlayingThis = false;
			if (audioService != null && playlist != null) {
				isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			}
			if (isPlayingThis) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
			return true;
		case 18: {
			boolean success = false;

			if (audioService != null &&
					playlist != null) {
				boolean isPlayingThis = false;
				// Saved progress for the row's uri goes back to 0; when the row is the one
				// playing, the service also seeks to the start. The list is redrawn only when
				// something was reset.
				isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isPlayingThis) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
					}
					success = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
						success = true;
					}
				}
			}

			if (success) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
			return true;
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					String uri = audioItem.uri;
					// Cancelling needs the bound cache service; without it nothing is sent.
					cacheService.cancelDownload(uri);
				}
			}
		}
			return true;
		case 12: {
			Intent intent;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLive()) {
						if (cacheService != null) {
							// Download without playing afterwards, through the bound cache service
							// or, when it is not bound, an intent to AudioCacheService.
							cacheService.requestDownload(audioItem.uri);
						} else {
							intent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
			}
		}
			return true;
		case 11: {
			Intent i;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLive()) {
						// Download and then play: a PLAY intent for AudioService carries the track
						// index, playlist id and manager prefix, plus a PendingIntent that reloads
						// the saved playlist file. The whole intent is wrapped in a PendingIntent
						// for the cache service to fire after the download. IdGenerator.next gives
						// each PendingIntent its own request code so the two are not merged with
						// earlier ones.
						int requestCode = IdGenerator.next();
						Playlist cachePlaylist = playlist;
						String dialogTitle = audioItem.title;
						Intent playIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

						if (cachePlaylist != null) {
							playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX",
								Audio584670_PlaylistManager.getActionPrefix());
						if (dialogTitle != null && dialogTitle.length() > 0) {
							playIntent.putExtra("com.briritra.hanishakir.extra.TITLE", dialogTitle);
						}

						Intent loadIntent = Audio584670_PlaylistManager.createLoadIntent(this,
								"Audio584670_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent,
								0);
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								i = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
								i.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}
		}
			return true;
		case 14:
		case 15: {
			// Both groups simply play the row.
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
			return true;
		case 19: {
			Intent intent;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						// Deletes the cached file through the bound cache service, or with a
						// DELETE intent when it is not bound.
						cacheService.deleteFile(audioItem.uri);
					} else {
						intent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
						this.startService(intent);
					}
				}
			}
		}
			return true;
		case 1: {
			// Write-settings access is checked before the storage permission; when it is missing
			// the request waits on the settings screen. When this flag is off the switch breaks
			// out and the method still returns true.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestSetSound(1, index);
				} else {
					requestWriteSettings(1, index);
				}
				return true;
			}
		}
			break;
		case 2: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSetSound(2, index);
				} else {
					requestWriteSettings(2, index);
				}
				return true;
			}
		}
			break;
		case 3: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSetSound(3, index);
				} else {
					requestWriteSettings(3, index);
				}
				return true;
			}
		}
			break;
		case 4: {
			// The row's label is built and shared as plain text; a missing item or playlist shows
			// a toast instead of opening the chooser.
			if (!shareMenuEnabled) {
				break;
			}

			String track = null;
			Intent intent = null;

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					track = buildTrackLabel(audioItem);

					if (track.length() == 0) {
						track = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, track);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
				return true;
			}
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// Play hands the local playlist to the service and starts at its current index, or 0
		// without a playlist. Next and previous go to the service only while it holds this
		// playlist; otherwise they just move the local current index and redraw, without playing.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				// Toggles from the stored mode rather than the icon, so the button and the menu
				// stay consistent.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode inputMode = loadRepeatMode();

				switch (inputMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	// Playlist Adapter Click (Click Item Function)
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Playlist Adapter Context Menu Click
	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		// Items are added with the action as group id and the playlist index as item id, which
		// onContextItemSelected decodes. Track info needs a resolved item, and the ringtone entry
		// also needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			String trackTitle = null;

			if (item != null) {
				trackTitle = item.title;
				menu.setHeaderTitle(trackTitle);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (isTelephonyAvailable()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private String getSoundTypeName(int type) {
		// The name is used in the toasts that explain why a sound could not be set.
		int id;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			// Callers pass only these three types. Any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Runs on the UI thread through seekBar.postDelayed and reposts itself every second while the
	 * service is playing; the chain ends once playback stops, the service reference is gone or
	 * onStop has dropped the seek bar. A -1 position shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekBarPosition = audioService.getPosition();
					if (seekBarPosition != -1) {
						seekBar.setProgress(seekBarPosition);
						setCurrentTimeText(TimeFormatter.format(seekBarPosition));
					} else {
						seekBar.setProgress(seekBarPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// update progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
