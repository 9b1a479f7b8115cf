/*
 * Shows one playlist of tracks and drives the bound AudioService from it. The playlist is built in
 * place from resource arrays, or obtained from Audio584652_PlaylistManager through LOAD and EXPAND
 * intents; the results come back as local broadcasts to PlaylistManagerReceiver. Playback commands
 * reach the service as started-service intents, and its state comes back as broadcasts that
 * AudioServiceReceiver turns into seek bar, title and button updates. Most paths share the
 * playlist, audioService and statusText fields, and they act only when isPlayingThisPlaylist says
 * the service is on this list. onCreate builds the views and playlist, onStart binds and registers
 * the receivers, and onStop saves, unbinds and unregisters.
 */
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
 * Acts as the click listener for the player buttons and as the adapter's row click and
 * context-menu listener. All of these run on the main thread and share the fields below.
 */
public class Audio584652 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * The vertical scroll offset of the info dialog's scroll view. It is captured on save and
	 * applied after layout when the description row is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown by the track info dialog. onPrepareDialog hides any row whose text is null
	 * or empty, and all of them survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set when Track info is chosen and cleared by
	 * showTrackInfo, a failed asset open, a cancel or onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so that onDestroy and the progress dialog's cancel handler can
	 * stop it.
	 */
	TrackInfoTask currentTask;
	/**
	 * A URI that hasNewHtml treats as already seen. The field is volatile, so reads see the latest
	 * write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open. onCreate also uses it to ask for a load that accepts no
	 * cached playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the tracks need the manager to load or expand them instead of being built here. It
	 * decides whether to save on stop and whether to reload on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to play the first row once the playlist and the service are both present.
	 * onServiceConnected and refreshList consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is handed over, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Components
	protected RecyclerView recyclerView;
	/**
	 * Shared by refreshList, which scrolls to the saved row, and saveListPosition, which records
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	private static boolean defaultEnabled = true;

	/**
	 * The screen's own list of tracks. Manager broadcasts replace it, and onServiceConnected
	 * replaces it with the service's list when isSameAs says the two are the same.
	 */
	private Playlist playlist;
	/**
	 * Cached views, looked up lazily by the setters. onStop drops seekBar and trackTitleView, so
	 * they are found again on the next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheApi audioCacheApi;
	/**
	 * The refresh item from the options menu, or null when the menu has none. While it is null,
	 * spinner requests wait in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Both of these flags are saved
	 * with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * The inflated content of the info dialog, set in onCreateDialog. It stays null until that
	 * dialog has been created once.
	 */
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * Icon and text tints for the controls. applyToolbarColors overwrites both, from the toolbar
	 * theme or a swatch colour.
	 */
	private int defaultTint = -536870913;
	private int activeTint = -536870913;

	/**
	 * Ids for the legacy managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//region Service connections

	// Audio Player connection

	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound is set once the
	 * connection arrives. onStop unbinds when either one is set, so a bind still in progress is
	 * undone as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection playerConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// The binder holds a reference to the service that can yield null, so audioService
				// is null-checked everywhere after binding.
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				// The flag is set even when the reference resolved to null; refreshControls then
				// shows the idle state.
				serviceBound = true;
				refreshControls();

				// If Service is in Paused state, start blinker
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}

				// Syncing needs both a local playlist and the service. Without a local playlist,
				// refreshList does the auto-play later.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A missing or empty service playlist is replaced by the local one. A
					// different non-empty list is left playing, and this screen then shows its
					// idle controls.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// See if the Service playlist is the same
						if (playlist.isSameAs(servicePlaylist)) {
							// Service's playlist is the same; store it locally
							playlist = servicePlaylist;
							// Reset service index back to 0
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Update list without regard to current intent track
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// Update Service playlist with local version
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// If track index was selected, play it now
					if (autoPlayTrack >= 0) {
						// playTrack needs the adapter as well as the service. autoPlayTrack is
						// cleared either way, so the launch request is tried only once.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Reflect shuffle and repeat status
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps the last reference until onDestroy
				// drops it.
				serviceBound = false;
			}
		};

	// Audio Cache connection

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// The cache file is selected before the merge runs, so the merge already has a
				// selected file.
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheBound = true;

				// Set the service to use a specific cache file.
				audioCacheService.selectFile("audio_cache.dat");
				// Merge any file into the Audio584652 file.
				audioCacheService.mergeAndDeleteFile("Audio584652_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// The cache's handle goes with the service.
				audioCacheApi = null;
			}
		};

	//endregion Service connections

	private String statusText;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop on the local broadcast manager, so it runs
	 * only while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String intentAction = intent.getAction();

			// Broadcasts are ignored while the service plays a different playlist, so this screen
			// only reflects its own tracks.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(intentAction)) {
				String playbackStateName = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
				intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws for null or unknown names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							// Show the new track title as soon as possible
							setTrackTitle(audioService.getTrackTitle());
						}
						// Preparing counts as playing for the buttons, so pause shows while the
						// new track loads.
						updatePlayPauseButtons(true);
						// Stop blinker
						stopTimeBlink();
						// New track is starting; reset seek bar to beginning
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Reset seek bar
						if (seekBar == null) {
							// onStop clears seekBar, so it is looked up again when it is missing
							// here.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopping blanks the title unless it already shows the "no track"
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshControls reads the service afresh and, while it plays, starts the
						// one-second progress updates.
						refreshControls();
						updatePlayPauseButtons(true);
						// Stop blinker
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
				}

				// Every state broadcast redraws the whole list, including states the switch above
				// does not match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Position broadcasts are ignored until the seek bar has been found. Its maximum
				// is set from getDuration, so positions use the same units.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// Track has no info text
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.briritra.hanishakir.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions, together with the other
	 * receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the local one and is
	 * pushed to the service, a failed load starts an expansion, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced, because isSameAs compares
				// against the old playlist. It is also true when the service has no playlist yet.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from preferences before the swap, so the loaded playlist
				// keeps the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get resulting playlist from Audio584652_PlaylistManager
				Playlist newPlaylist = Audio584652_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Store playlist reference
					playlist = newPlaylist;
					// Set repeat and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// If Service's playlist is in a different state, update it
					updateServicePlaylist(playlist);

					// Update list without regard to current intent track
					refreshList();
					// Reflect shuffle and repeat status
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save the loaded playlist
					savePlaylist();
					// If this Activity's playlist is the same as the Service,
					// update the Service as well
					if (playlistIsPlaying) {
						// Update Service playlist with local version
						audioService.setPlaylist(playlist);
						// Reset service index back to 0
						audioService.startIndex = 0;
					}
					// refreshControls runs after the service has been given the new playlist, so
					// isPlayingThisPlaylist already sees the swap.
					refreshControls();

					// If paused, start blinker
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load a new expanded playlist from Audio584652_PlaylistManager
				expandPlaylist();
			} else if ("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as the LOADED branch: the playing check and the modes are read before
				// the local playlist is swapped.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get resulting playlist from Audio584652_PlaylistManager
				Playlist newPlaylist = Audio584652_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Store playlist reference
					playlist = newPlaylist;
					// Set repeat and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// If Service's playlist is in a different state, update it
					updateServicePlaylist(playlist);

					// Update list without regard to current intent track
					refreshList();
					// Reflect shuffle and repeat status
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// If this Activity's playlist is the same as the Service,
					// update the Service as well
					if (playlistIsPlaying) {
						// Update Service playlist with local version
						audioService.setPlaylist(playlist);
						// Reset service index back to 0
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant exactly; valueOf throws for
				// any other text. A missing extra is ignored.
				String statusCode = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
					switch (playlistStatus) {
						// Only an expansion failure stops the spinner, because only expansions
						// start it on this screen.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	// Audio broadcast receiver

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so it is never registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 in both fields means no save is waiting for a permission.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it once, and the share
	 * actions use it for the fallback text.
	 */
	private int appNameId = -1;
	/**
	 * The single reused toast; see showToast.
	 */
	private Toast toast = null;

	/**
	 * These flags gate both the context menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;

	/**
	 * Decides whether onCreateOptionsMenu keeps the share item in the toolbar or removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * The visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Static, so every instance of this screen shares one checker when deciding whether to offer
	 * Up.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Bound to the thread that creates the activity. Dialog work from onPrepareDialog and from the
	 * info callbacks is posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The rotation of the default display at creation, or -1 when there is no display.
	 */
	private int displayRotation = -1;

	/**
	 * -1 means the launch intent asked for no track.
	 */
	private int autoPlayTrack = -1;

	//region Playlist
	private void playTrack(int trackIndex) {
		// Set current playlist index
		if (playlist != null) {
			// The local index moves even when nothing plays below. The Play button later starts
			// from getCurrentIndex, so the choice is kept.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist. Nothing is played until both the
		// adapter is set and the service is bound.
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist before the play intent is sent, so the TRACK_INDEX
			// extra refers to this list.
			audioService.setPlaylist(playlist);
			// Reset service index back to 0
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// The action and the class come from the bound service, so the command goes to the
			// same service type.
			Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

			intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view forces refreshControls to reload the title from the service
			// (see its trackTitleView == null check).
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind. onServiceConnected then calls
			// refreshControls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

	/**
	 * maxAge is in milliseconds and is passed on unchanged; callers pass 0 or one day. The answer
	 * comes back as a manager broadcast, and a PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// Ask the PlaylistManager to load the playlist
		Intent intent = new Intent("com.briritra.hanishakir.Audio584652.PlaylistManager.action.LOAD", null, this, Audio584652_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584652_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Brings the Service's playlist in line with a newly loaded playlist
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound. When the service already holds a playlist, its
		// playing track is carried over into the new playlist; otherwise the new one is simply
		// installed.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list matches neither the local playlist nor the new one, the
				// service keeps playing its own list and nothing changes.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Center into the new playlist
					int curServiceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is only trusted if it still points at the item the
					// service is playing. Otherwise the current item is looked up in the new
					// playlist, first by item and then by URI.
					if (curServiceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curServiceTrackIndex), audioService.getCurrentItem())) {
						// Find the index in the new playlist
						AudioItem curPlayingTrack = audioService.getCurrentItem();
						// With no current item there is nothing to follow, so -1 leaves the new
						// playlist's index alone.
						if (curPlayingTrack != null) {
							curServiceTrackIndex = newPlaylist.indexOf(curPlayingTrack);
							if (curServiceTrackIndex == -1) {
								// Falls back to a URI match when no equal item is found in the new
								// playlist.
								curServiceTrackIndex = newPlaylist.indexOfUri(curPlayingTrack.uri);
							}
						} else {
							curServiceTrackIndex = -1;
						}
					}
					// If the track is not in the new playlist (index -1), the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(curServiceTrackIndex)) {
						newPlaylist.setCurrentIndex(curServiceTrackIndex);
					}
				}
				// The new playlist inherits the service's playback state, so saveListPosition
				// records the real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Every path that reaches here hands the new playlist to the service and resets its
			// start index.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	//endregion Playlist

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes are stored under this name.
		return getSharedPreferences("com.briritra.hanishakir.AudioActivity", MODE_PRIVATE);
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Assume a phone unless the device reports none
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 writing system settings needs a separate grant; earlier it is granted at
			// install.
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasNewHtml(String uri) {
		// True for any non-null URI other than lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Preferences take precedence over the playlist and the service, so a mode chosen here applies
	 * to every playlist loaded later.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// getString falls back to OFF, so the fallbacks below run only when getPrefs returns
			// null. An unknown stored name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else  if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws.
	 */
	private String getSoundTypeName(int soundType) {
		int stringRes;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringRes);
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, then appends the URI when
	 * it is shareable. A title "Intro" with artist "Band" gives "Intro (Band)". Without a title
	 * the URI is used, and the result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			nowPlayingText = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// If this item has extra details, add them to the name
			if (hasAlbum || hasArtist || hasYear) {
				nowPlayingText += " (";
				// With album "Best" and artist "Band" but no year, the text becomes "Intro (Best,
				// Band)".
				if (hasAlbum) {
					nowPlayingText += album;
					if (hasArtist) {
						nowPlayingText += ", " + artist;
					}
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
				} else if (hasArtist) {
					// item has no album, but it has artist
					nowPlayingText += artist;
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
				} else if (hasYear) {
					// item has no album or artist, but it has year
					nowPlayingText += year;
				}
				nowPlayingText += ")";
			}
			// For a stream, the URI follows after one space, as in "Live (Radio) <uri>".
			if (item.isStream()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.uri;
			}
		}
		else if (item != null) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * False until the service is bound and a local playlist exists. The broadcast and control
	 * paths use it to ignore playback of another list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	//region Initialization

	@Override
	protected boolean isParentReachable() {
		// Up is offered when any class named in activity_000_classes can be loaded.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string array resource. Up opens the first one that loads.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584652_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate calls setContentView, so the layout already exists when the views
		// below are looked up.
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio584652_activity_title);

		// Create Audio Player controls now
		ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated view's own layout.
			audioControlsStub.setInflatedId(View.NO_ID);
			if (audioControlsStub.inflate() == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached. This activity handles all their
		// clicks in onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}


		// RecyclerView

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that content changes do not change its size, so adapter updates skip
		// a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once; the share actions use it for their fallback text.
		if (appNameId == -1) {
			appNameId = ActivityUtils.getAppNameId(this);
		}

		boolean renewExpandable = false;

		// Restore current state, if any
		if (savedInstanceState != null) {
			// These keys match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info request was in progress when the state was
			// saved.
			renewExpandable = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title here shows the last text before the service has been rebound.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Restored here so that a recreated screen keeps the flag when the manager is still
			// busy; the else branch below recomputes it only on a fresh launch.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreating the screen does not start the
		// track again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// The manager no longer holds a playlist. An expandable playlist is reloaded
		// asynchronously; a fixed one is rebuilt here synchronously from the resource arrays.
		if (!Audio584652_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist was discarded from memory; check Expander type to determine what to do next
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio584652_track_types, R.array.Audio584652_track_files);
			if (playlistExpandable) {
				// The refresh item is offered only for expandable playlists.
				needRefreshAction = true;
				// A max age of 0 is passed when a track info dialog was showing or being fetched.
				// Otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				loadPlaylist((showingTrackInfo || renewExpandable) ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Playlist is fine because the expander is always the same
				// Just repopulate it
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.name = "Audio584652/playlist_1023639_845013_584652";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(this,
					R.array.Audio584652_track_files,
					R.array.Audio584652_track_titles,
					R.array.Audio584652_track_descriptions,
					R.array.Audio584652_track_types);
				trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName(); // Playlist is owned by this Activity
				// build returns the playlist directly, so the list is shown without waiting for a
				// broadcast.
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// On recreation the saved playlistExpandable value is kept; it is recomputed only on a
			// fresh launch.
			if (savedInstanceState == null) {
				// New execution; see if playlist expander requires load/save
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio584652_track_types, R.array.Audio584652_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Within same life of process, playlist can still be refreshed
			if (Audio584652_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		// The volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad hook is called now, and again from onDelayedAdLoad.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// The base class calls this about a second after creation, unless the screen is already
		// finishing.
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart, an expanded playlist is expanded again, and a saved one is reloaded
		// with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			// Any status other than EXPANDED or SAVED starts nothing.
			PlaylistStatus expansionStatus = Audio584652_PlaylistManager.getStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expansionStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on every start, before the service is bound.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the Audio Player service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Create and register the audio broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.hanishakir.broadcast.STATE_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.POSITION_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.TRACK_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Create and register the ringtone set broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Create and register the Playlist Manager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.briritra.hanishakir.Audio584652.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update track title and play/pause/stop control status
		refreshControls();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position is saved here, before onStop can unbind the service.
		saveListPosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again.
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// An expandable playlist is saved only if the manager has not saved it yet.
			if (!Audio584652_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running cache sync is cancelled so that its result does not reach the list after stop.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the Audio player service
		if (serviceBound || bindRequested) {
			// unbindService is also called when only a bind request is pending, which releases
			// that request too.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart. refreshControls
		// always re-finds the seek bar.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so no spinner request carries over to the next
		// start.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and the service reference dropped before super.onDestroy, so
		// any code that runs afterwards finds no service.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		timeBlinker.stop();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//endregion Initialization

	//region RecyclerView Events

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// The group ids used here are the action codes that onContextItemSelected reads back, and
		// every item id carries the row position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, per hasPhone.
			if (showRingtoneMenu && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	//endregion RecyclerView Events

	//region Context Menu Items

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get item ID
		int trackIndex = item.getItemId();
		// The menu item id carries the track position, so -1 marks an item that is not tied to a
		// track.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info, 11 to 19 cache and playback commands. The ringtone types 1 to 3 double as
		// permission request codes.
		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						// pendingItem is set before showDialog, because onPrepareDialog reads it
						// to choose and start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (showRingtoneMenu) {
					// Setting a sound needs the system-settings grant. Without it the user is sent
					// to the settings screen, and onActivityResult resumes the save.
					if (canWriteSettings()) {
						saveTrackAs(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						saveTrackAs(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						saveTrackAs(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					// Unlike the toolbar share, this shares the chosen row, whose text is built by
					// buildNowPlayingText.
					Intent returnIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								// Track has no info text
								nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
							}
							returnIntent = new Intent(Intent.ACTION_SEND);
							returnIntent.setType("text/plain");
							returnIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// Send intent
					if (returnIntent != null) {
						startActivity(returnIntent);
					}
				}
				break;
			case 11:
				// Download the track and play it when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// Each PendingIntent gets its own request code. Play intents for different
						// tracks differ only in extras, and with flags 0 a matching PendingIntent
						// under the same code would be returned with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX", Audio584652_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);
						}
						Intent loadIntent = Audio584652_PlaylistManager.createLoadIntent(this, "Audio584652_playlist.json");
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same download is
						// requested by starting the service with an intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// A bound cache service takes the request directly and the handler
						// returns. Otherwise the cache service is started with a DOWNLOAD intent
						// and AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case 13:
				// Cancel the download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// 14 and 15 both play the chosen row through playTrack.
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause applies only when this row is the one the service is playing from this
				// playlist.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop has the same guard as pause: this playlist and this row must be the
				// service's current ones.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind the track to the beginning
				if (audioService != null && playlist != null) {
					// Set only when a seek or a cache reset actually happened, so the list is
					// redrawn only then.
					boolean changed = false;
					// Rewinding the playing track seeks the service. For any other track, only its
					// stored cache position is reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group returns true even when its guard skipped the action, so these items
		// never fall through to super.
		return true;
	}

	//endregion Context Menu items

	//region Activity Result

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used by requestWriteSettings when it opens the system settings
		// screen.
		if (requestCode == 50) {
			// The grant is read again here rather than taken from resultCode.
			if (canWriteSettings()) {
				// Permission granted; execute pending save
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					// The retried save may go on to ask for the storage permission, so the pending
					// values stay set until that finishes.
					saveTrackAs(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				// Permission denied; reset
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	//endregion Activity Result

	//region RecyclerView and Adapter implementation

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every field restored in onCreate is written here under the same key.
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so onCreate can redo the fetch after recreation.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only captured while the info dialog is open.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being handed over; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing this playlist; otherwise play is shown.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the seek bar on every call. When the service is playing this playlist, all controls
	 * are filled from the service; otherwise they go back to idle. It runs after binding, on start
	 * and on Playing broadcasts.
	 */
	private void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the duration, so its progress values are positions in
					// the same units.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when no view has been cached yet, no
					// status text exists, or the "no track" placeholder is showing.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String positionText;
					// A position of -1 means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// progressRunnable keeps re-posting itself every second while the service
						// is playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing.
						// The time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				// The buttons follow the service's isPlaying, not the last broadcast received.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Not bound, or another playlist is playing: all controls are reset to the idle state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			// Showing no_track lets a later refreshControls replace the title from the service.
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	//endregion RecyclerView and Adapter implementation

	//region Broadcast activities

	private void setTrackTitle(String title) {
		// statusText keeps the last title even if the view is missing. It is saved in the instance
		// state and compared with the placeholder elsewhere.
		statusText = title;
		// The view is cached after its first lookup. playTrack and onStop null it to force another
		// lookup.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looked up once and cached. Without the view the call does nothing, and stopTimeBlink also
	 * waits for it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void requestWriteSettings(final int ringtoneType, int trackIndex) {
		// The type and track are remembered so onActivityResult can resume the save. They are
		// reset to -1 on refusal or cancel.
		pendingPermissionCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		// The Cancel button also reaches this listener, so the switch treats anything but the
		// positive button as a refusal.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// MANAGE_WRITE_SETTINGS expects a "package:" URI naming this app.
							intent.setData(Uri.parse("package:com.briritra.hanishakir"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// One Toast is reused, so rapid toggles replace the text instead of queueing
				// messages.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the local playlist, scrolls to the row saved by saveListPosition, and then runs any
	 * pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			// Set and initialize list adapter
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio584652);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scroll the list to the last position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastPosition);
			}
		}

		if (playlist != null && audioService != null) {
			// For example, with the service paused on another screen's playlist, AutoPlayTrack 2
			// starts row 2. If it is paused on this playlist, the request is dropped.
			if (autoPlayTrack >= 0) {
				// Play the requested track if the service is stopped, or paused on another playlist
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// Do the same here, but for the first item of the list.
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The playlist is set on the manager before startService, so it is in place before the SAVE
	 * intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.briritra.hanishakir.Audio584652.PlaylistManager.action.SAVE", null, this, Audio584652_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584652_playlist.json");
		// Just save the Activity's playlist
		Audio584652_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called from onPause and before a refresh, so refreshList can scroll back to the same row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Save last scroll position
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible; 0 is stored instead.
			if (scrollIndex == RecyclerView.NO_POSITION) {
				scrollIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", scrollIndex);
					if (playlist != null) {
						// playerState must be non-null here, since name() is called on it.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Updates the local playlist, the service's playlist, the indicator and the stored preference.
	 * A non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when it does not already share its order
			// with the local playlist that was just shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Store shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, repeat is passed to the service through setRepeatMode rather than set on its
	 * playlist object.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Store repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void stopTimeBlink() {
		// This does nothing until currentTimeView has been looked up, so the blinker keeps running
		// in that case.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			// Keep time control visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//endregion

	//region Progress dialogs

	/**
	 * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
	 * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
	 * fields.
	 */
	void resetTrackInfo() {
		currentTask = null;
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

	/**
	 * The positive listener also receives clicks on the Cancel button, so it must handle
	 * BUTTON_NEGATIVE. Back or a touch outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The legacy showDialog calls this only the first time an id is shown, or again after
		// removeDialog; onPrepareDialog runs on every show.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate, since the fetch reports no progress; cancelling it stops the
				// running task.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog dismisses the dialog and discards it, so the next
						// showDialog builds a fresh one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional row (heading, line and text) is shown only when its text is non-empty.
			// An empty title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					trackInfoTitleView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Same rule as the artist row, for the album.
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Same rule for the year row.
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Same rule for the shoutcast row, filled by showTrackInfo from the stream
				// metadata.
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Same rule for the description; only this row also restores the saved scroll.
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the description has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch by kind of item: live streams use MetadataFetchTask, assets use
			// AssetInfoTask on an opened descriptor, and other items use HttpTrackInfoTask. Each
			// task is started with a listener built for this item.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is fetched again unless its URI equals lastBadHtml. In that case
				// an empty result is shown.
				if (item.type.isLive()) {
					// Live stream; fetch its metadata
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.ProgressListener listener = new Audio584652$16(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						currentTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener listener = new Audio584652$17(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						currentTask = assetInfoTask;
						// Get tag from file
						try {
							String assetPath = item.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// playlist must be non-null here.
							String playlistFolderName = playlist != null ? playlist.folder : null;
							if (playlistFolderName != null && !"".equals(playlistFolderName)) {
								assetPath = playlistFolderName + "/" + assetPath;
							}
							// AssetManager.openFd fails for compressed assets. The resulting
							// IOException is handled below by showing the dialog without shoutcast
							// info.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							// AssetInfoTask closes the descriptor when it finishes, so it is not
							// closed here.
							assetInfoTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							// Posted, so the progress dialog is removed after onPrepareDialog has
							// returned rather than while it is still preparing that dialog.
							final Handler currentHandler = handler;
							if (currentHandler != null) {
								currentHandler.post(new Audio584652$18(this, item));
							}
						}
					}
					else {
						HttpTrackInfoTask metadataTask = new HttpTrackInfoTask(listener);
						currentTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch. The handling is posted, so it
				// runs after this prepare call returns.
				final Handler currentHandler = handler;
				if (currentHandler != null) {
					currentHandler.post(new Audio584652$19(this));
				}

			}
		}
	}

	/**
	 * Can be called from a task's listener. The dialog changes are posted through the handler, so
	 * they run on its thread after the current callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Change current state in case we arrive here too early
		currentTask = null;
		pendingItem = null;

		final Handler currentHandler = handler;
		if (currentHandler != null) {
			currentHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackTitle;
					String shoutcastInfo;
					String lineSeparator = System.getProperty("line.separator");
					// This is a reference comparison, so only the exact instance returned by
					// TrackInfo2.empty() counts as "no info".
					if (info != null && info != TrackInfo2.empty()) {
						// Got the shoutcast info
						if (info.getSongTitle().length() > 0 ) {
							trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// For example, a non-zero streamStatus with 5 current and 3 unique
						// listeners gives the online line, then the metadata_current_listeners
						// line filled with 5 and 3.
						shoutcastInfo = new StringBuilder()
							.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
							.append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners, info.maxListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_bitrate, info.bitrate))
							.toString();
					} else {
						// No shoutcast info is available
						trackTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcastInfo;
					// The empty strings hide the artist, album and year rows in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Show results on scrollable dialog
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is already true here, which onPrepareDialog needs in order
					// to fill the views.
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	//endregion Progress Dialogs

	//region Shuffle and Repeat

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			int color;
			// activeTint holds the inactive icon color from applyToolbarColors. SEQUENTIAL is
			// drawn dimmed and SHUFFLE in the normal tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeTint;
					break;
				case SHUFFLE:
					color = defaultTint;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the inactive tint and the repeat icon. ONE_TRACK uses the normal tint with the
	 * repeat-one icon, and ALL_TRACKS the normal tint with the repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeTint;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultTint;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	//endregion Shuffle and Repeat

	//region Play/Pause Button

	@Override
	public void onClick(View v) {
		// Play sends the playlist and its current index to the service, while pause and stop send
		// only the service's own action. Without a bound service these buttons do nothing.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set current playlist
					audioService.setPlaylist(playlist);
					// Reset service index back to 0
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 without a playlist.
					intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While this playlist plays, prev goes to the service. Otherwise only the local
				// index moves, and the next Play starts from it.
				if (isPlayingThisPlaylist()) {
					// Send command to Audio Service
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// Go to previous track
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev: a service command when this playlist plays, otherwise a
				// manual local advance.
				if (isPlayingThisPlaylist()) {
					// Send command to Audio Service
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// Go to next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so it follows the preferences rather than the
				// playlist object.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	//endregion Play/Pause Button

	//region Options Menu

	private CacheSyncTask cacheTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, then keeps or removes the share and refresh items according to the
		// flags. A pending spinner starts once the refresh item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide share item depending on preference
		if (showShareAction)

		{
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

		// The refresh item exists only for expandable playlists. startProgressWhenReady holds a
		// spinner request made before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call the superclass so it can add its menu items
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reflect repeat and shuffle status
		boolean result = false;
		// Checks the submenu entry that matches the stored shuffle and repeat modes, on every menu
		// preparation.
		int[] subMenuRes = {R.id.shuffle_mode, R.id.repeat_mode};
		for (int id : subMenuRes) {
			int menuRes = 0;
			MenuItem menuItem = menu.findItem(id);
			if (menuItem != null) {
				SubMenu subMenu = menuItem.getSubMenu();
				if (subMenu != null) {
					switch (id) {
						case R.id.shuffle_mode:
							menuRes = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on;
							break;
						case R.id.repeat_mode:
							// Set checked Repeat Mode item
							Playlist.RepeatMode repeatMode = getRepeatMode();
							switch (repeatMode) {
								case ALL_TRACKS:
									menuRes = R.id.repeat_mode_all;
									break;
								case ONE_TRACK:
									menuRes = R.id.repeat_mode_single;
									break;
								case OFF:
								default:
									menuRes = R.id.repeat_mode_off;
									break;
							}
							break;
					}
					MenuItem subMenuItem = subMenu.findItem(menuRes);
					if (subMenuItem != null) {
						subMenuItem.setChecked(true);
					}
				}
			}
		}

		// result starts false, so the return value is whatever the base class returns.
		result |= super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch(itemId) {
			// handled stays false for the shuffle items, so they are also passed to super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				// Without a playlist the repeat items fall through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nextText = "";
				Intent returnIntent = null;
				// Share text comes from the service's track first, then from the local current
				// item, and finally from the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					// A title equal to no_track counts as no title.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					} else {
						nowPlayingText = "";
					}
					nextText = nowPlayingText;
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (nextText.length() > 0) {
							nextText += " ";
						}
						nextText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					String nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					nextText = nowPlayingText;
				}
				if (nextText.length() == 0) {
					// Track has no info text
					nextText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
				}
				// Create intent to share the text
				returnIntent = new Intent(Intent.ACTION_SEND);
				returnIntent.setType("text/plain");
				returnIntent.putExtra(Intent.EXTRA_TEXT, nextText);
				startActivity(returnIntent);
				handled = true;
				break;
			case R.id.refresh:
				// Expand and receive new playlist
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					// Scrolls the list only; playback is not changed.
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		// Unhandled items go to the base class, which handles Up.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	//endregion Options Menu

	//region Progress Update Runnable
	private Runnable progressRunnable = new Runnable() {
		// Reposts itself every second while the service is playing, so updates stop once playback
		// stops.
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					// ProgressBar clamps the -1 to 0.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * BlinkTimer ticks this runnable between start and stop. Pause broadcasts start it, and
	 * stopTimeBlink or onDestroy stop it.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the label between visible and invisible, making the paused time
				// blink.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	//endregion Progress Update Runnable

	final class CacheSyncTask extends AsyncTask {
		Audio584652 activity;

		@Override
		protected void onCancelled() {

		}

		/**
		 * Walks the playlist off the main thread and brings each tracked cache entry in line with
		 * the files on disk and the service's playback. Returns whether any entry changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean isOnline;
			boolean isWifi;
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				isOnline = NetworkUtils.isStorageAvailable();
				isWifi = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so no
					// item matches it.
					AudioItem serviceItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// Cancellation is checked once per item, so cancel(true) from onStop ends the
					// walk at the next row.
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentService = item.isSameAs(serviceItem);
							// Untracked items skip the disk checks, but can still take the service
							// state below.
							if (activity.audioCacheService.isTracked(uri)) {
								// Check if the cached file is there
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// While offline, isOnDisk is false without checking the file.
									boolean isOnDisk = isOnline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() :
										false;
									// If the file is not on disk anymore, update its cache metadata
									if (!isOnDisk) {
										// A missing asset copy is marked unavailable.
										activity.audioCacheService.setDownloaded(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isOnDisk = isOnline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() :
										false;
									// If the cache file is missing, reset its state
									if (isOnDisk) {
										// A downloaded entry whose file is gone is reset to NONE.
										// One that is still present is marked available.
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are started only on Wi-Fi.
								if (isWifi && state == CacheItem.CacheState.QUEUED) {
									// Start a queued download
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else {
									// A playing or streaming state left on any item other than the
									// service's current one becomes STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playlistIsCurrent || !currentService)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The service's current item takes the service's state: streaming,
							// playing or paused. Any other service state leaves the item
							// unchanged.
							if (playlistIsCurrent && currentService) {
								// This is the service item; update state to match service state
								AudioCacheService cacheService = null;
								CacheItem.CacheState cacheState = null;
								// When the service is neither playing nor paused, cacheState stays
								// null and nothing is written.
								if (activity.audioService.isPlaying()) {
									// Playing
									if (activity.audioService.isStreaming()) {
										cacheService = activity.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService = activity.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheService != null && cacheState != null) {
									cacheService.setStatus(uri, cacheState);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// The service hasn't started up; only check the cached files
					int itemCount = activity.playlist.size();
					// The same disk checks as above, without the service-state updates.
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								// Check if the cached file is there
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean isOnDisk = isOnline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() :
										false;
									// If the file is not on disk anymore, update its cache metadata
									if (!isOnDisk) {
										activity.audioCacheService.setDownloaded(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isOnDisk = isOnline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() :
										false;
									// If the cache file is missing, reset its state
									if (isOnDisk) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}

			// Boxed to a Boolean, which onPostExecute unboxes.
			return dataChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean update = (Boolean)result;
			// The list is redrawn only when some entry changed and the task was not cancelled.
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	//region Refresh Action

	private void expandPlaylist() {
		// Sets the playlist skeleton with the current modes on the manager and sends the resource
		// ids of the track arrays. The result comes back as PLAYLIST_EXPANDED or as an
		// ERROR_EXPANDING status.
		Intent intent = new Intent("com.briritra.hanishakir.Audio584652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584652_PlaylistManager.class);
		// Define a PlaylistExpander to expand a playlist from list of files
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio584652/playlist_1023639_845013_584652";
		playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		// Assign playlist for Audio584652_PlaylistManager
		Audio584652_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584652_track_files);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584652_track_titles);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584652_track_descriptions);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584652_track_types);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584652_playlist.json");
		// Saving happens in the manager after expansion, which is why the EXPANDED handler does
		// not save.
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Indicate refresh status
		updateRefreshProgress();
	}

	/**
	 * Removing the action view puts the plain refresh item back. The cleared flag also cancels a
	 * deferred spinner request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updateRefreshProgress() {
		// Without a menu item yet, the spinner is deferred until onCreateOptionsMenu.
		boolean animateProgress = refreshMenuItem != null;
		if (!animateProgress) {
			startProgressWhenReady = true;
		} else {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	//endregion Refresh Action

	//region Alternative Theming

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch was found; the media controls keep their background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// Use swatch color to modify the background color of the media controls
			LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// titleColor becomes the default tint unless it is -1, in which case the toolbar theme
		// decides.
		applyToolbarColors(titleColor);
	}

	/**
	 * Sets defaultTint for the main controls and texts and activeTint for the shuffle and repeat
	 * indicators, then paints every control view that exists.
	 */
	private void applyToolbarColors(int defaultIconTint) {
		// -1 asks for the tint to be derived from the toolbar theme. If that theme is 0,
		// defaultTint stays as it was.
		if (defaultIconTint == -1) {
			// Use toolbar theme to determine best icon color
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultIconTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
				defaultTint = defaultIconTint;
			}
		} else {
			defaultTint = defaultIconTint;
		}

		// activeTint is the dimmed color used by the shuffle and repeat indicators.
		activeTint = defaultTint;
		// Use toolbar theme to determine the color of inactive indicators
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), defaultTint);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
	}

	//endregion

	private void saveTrackAs(int type, int trackIndex) {
		// The pending values let the permission callbacks know which track to use.
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;

		// Check for external storage permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; show an explanation if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The permission result comes back to onRequestPermissionsResult with the type as
				// its request code.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio584652.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
									break;
								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Types 1, 2 and 3 map to the ringtone, notification and alarm types. Any other value
			// starts nothing but still clears the pending values.
			switch (type) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 match the sound types passed by saveTrackAs. The track comes from
		// pendingTrackIndex.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks storage, playlist, item, live type and phone in that order, each with its own toast.
	 * It then passes the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		String getState = Environment.getExternalStorageState();
		// Saving as a sound needs mounted external storage.
		if (Environment.MEDIA_MOUNTED.equals(getState)) {
			if (playlist != null) {
				// An index that is out of range, such as -1 after the pending values were cleared,
				// gives the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

}
