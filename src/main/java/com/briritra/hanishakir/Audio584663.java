/*
 * Runs a playlist screen for audio tracks. It builds or loads the track list, shows it in a
 * RecyclerView and controls playback through a bound AudioService, sending play, pause, stop, next
 * and previous as service intents. Expandable playlists are loaded, expanded and saved by
 * Audio584663_PlaylistManager, which hands results back through its static shared playlist and
 * local broadcasts that PlaylistManagerReceiver applies. Playback state returns through
 * AudioServiceReceiver broadcasts and a one-second polling runnable. onStart binds the service and
 * registers the receivers and onStop undoes both, so live updates arrive only between those calls.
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
 * Row clicks and row context menus from the list adapter come back to this activity, and so do
 * taps on every control-bar button. The adapter is created with this activity as its context and
 * as both of its listeners.
 */
public class Audio584663 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// context menu group ids
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * These group ids also serve as runtime permission request codes. setAsWithPermission passes
	 * the ringtone, notification or alarm value to requestPermissions, and
	 * onRequestPermissionsResult switches on it to decide which sound type to set.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Each context menu item's id carries the track index, so one group id covers every row.
	 * onContextItemSelected reads the group id to choose the action.
	 */
	private static final int CONTEXT_MENU_PLAY_AUDIO_CACHE = 11;
	private static final int CONTEXT_MENU_ADD_TO_DOWNLOAD_QUEUE = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_AUDIO_CACHE = 16;
	private static final int CONTEXT_MENU_STOP_AUDIO_CACHE = 17;
	private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_REMOVE_FROM_DOWNLOADED = 19;

	// colors
	private int toolbarColor;
	/**
	 * Resource id of the app name, looked up in onCreate while it is still -1. It is used for the
	 * fallback share text when no track text can be built.
	 */
	int appNameId = -1;
	/**
	 * Display rotation read at the end of onCreate. It stays -1 if no default display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Maps a RingtoneManager type to its user-facing label for toasts. Any other type throws
	 * IllegalArgumentException, and every caller in this class passes TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// permissions
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Pending set-as request: the context-menu group id and the track index that wait on a
	 * permission grant, or -1 when nothing is pending. Both fields are set together and reset
	 * together on denial, cancel or completion.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The list shown on screen. It is replaced when the playlist manager broadcasts a loaded or
	 * expanded list, and it can be swapped for the service's own instance when both describe the
	 * same list.
	 */
	private Playlist playlist;
	private AudioCacheApi audioCacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The receivers are non-null only between onStart and onStop. A null value marks a receiver as
	 * unregistered, so onStart registers each one exactly once.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One Toast is reused by showToast, so quick mode changes replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	// color tinting
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat indicators. Both this and highlightColor keep their
	 * initial value until applyToolbarColors runs at the end of onCreate.
	 */
	private int dimColor = 0xDFFFFFFF;

	/**
	 * The last text passed to setTrackTitle. It is kept even while the title view is absent and is
	 * saved across recreation under StatusText.
	 */
	private String statusText;

	/**
	 * True when the track resources need Playlist expansion. It decides whether the manager
	 * service loads, saves and refreshes the list, or whether the list is built directly from
	 * resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item. When false, onCreateOptionsMenu removes the item and drops
	 * refreshMenuItem.
	 */
	private boolean needRefreshAction;
	/**
	 * Request to start track 0 once both the playlist and the service are ready. onCreate resets
	 * it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
	 * cleared after use, either by the service connection or by refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;

	private boolean cacheBound;

	// service binding
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called, before onServiceConnected runs. Together
	 * with serviceBound it stops onStart from binding twice and tells onStop that unbindService is
	 * needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the long-press menu entries. Each switch is checked both when the menu is built
	 * and again when the chosen item is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls the toolbar share action, which is separate from the share entry in the context
	 * menu.
	 */
	private boolean shareActionEnabled = true;

	// track info dialog
	private boolean retainingInstance;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * restarts the fetch when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * The running info task. It is cancelled from the progress dialog's cancel listener or in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI whose metadata page last failed. isNewHtml compares against it, so a live item with that
	 * URI gets an empty info dialog instead of a new fetch. The field is volatile, so a write made
	 * on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Strings shown in the track info dialog. showTrackInfo fills them, and onCreate restores them
	 * so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; the dialog's OK button and cancel listener reset it.
	 */
	boolean showingTrackInfo;

	/**
	 * Intent extra giving a track index to play when the screen opens. It is read only when there
	 * is no saved state.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Bundle keys for the info dialog state. onSaveInstanceState writes these values and onCreate
	 * reads them back.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog.
	 * Preparing the progress dialog starts the fetch that later opens the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	// blinking current time when paused
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler. Track info callbacks post through it so that dialogs and views change
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * While playback is paused, each tick flips the current-time label between visible and
	 * invisible. stopBlinking halts the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. Each run copies the position into the seek
	 * bar and the time label, and reposts itself only if isPlaying is still true, so the loop ends
	 * on its own at pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Runs when binding completes. It redraws the controls and starts blinking if this list is
	 * paused in the service. It then reconciles the playlists and runs any queued auto-play, which
	 * has to wait for this point because playTrackAt needs the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder s = (ServiceBinder) binder;
			audioService = (AudioService) s.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// The service has no list yet, so it is given this one with start index 0 and
					// autoplay off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// An explicit track from the intent takes priority over pendingAutoPlay. Both
					// requests are cleared after one use.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					} else if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
			}
			// The icons follow the modes stored in preferences, not the modes held by the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared here; audioService keeps its reference until onDestroy sets it
		// to null.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding for the audio cache service. On connect it stores the service, selects
	 * audio_cache.dat and calls mergeAndDeleteFile with the per-screen cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder s = (ServiceBinder) binder;
			cacheService = (AudioCacheService) s.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio584663_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache's handle goes with the connection when the cache service disconnects.
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Static, so every instance of this screen shares the same reachability checker.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes for up navigation come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean defaultEnabled = true;

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584663_activity_title);
	}

	/**
	 * Builds the control bar and the list, restores saved UI state and reads the auto-play extra.
	 * It then either builds the playlist directly from resource arrays or asks the manager service
	 * to load it. Toolbar colors are applied last, once the inflated controls exist to be tinted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set toolbar title
		setToolbarTitle(R.string.Audio584663_activity_title);

		// inflate music controls
		ViewStub stubbed = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
		// the id from its own layout instead of overriding it.
		if (stubbed != null) {
			stubbed.setLayoutResource(R.layout.music_controls);
			stubbed.setInflatedId(View.NO_ID);
			View inflated = stubbed.inflate();
			if (inflated == null) {
				stubbed.setVisibility(View.GONE);
			}
		}

		// initialize listeners for control buttons
		if (playButton == null) {
			// Buttons that are already cached are kept; findViewById runs only while the field is
			// null.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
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

		// set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// set the app name's id
		if (appNameId == -1) {
			appNameId = ActivityUtils.getAppNameId(this);
		}

		// check for state change
		boolean screenStateChanged;
		// A saved bundle marks a recreated screen. If the info dialog was open or a fetch was
		// pending, screenStateChanged becomes true and forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			screenStateChanged = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				screenStateChanged = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			// The saved title is put back into the title view right away, so it shows before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// start progress indicator?
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// need refresh action?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// is playlist expandable?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			screenStateChanged = false;
		}

		// check intent for auto play
		Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh start, so recreation does not restart a
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		pendingAutoPlay = false;

		// is the playlist loading?
		if (!Audio584663_PlaylistManager.isLoading(this)) {
			// check if playlist needs expansion
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio584663_track_types,
					R.array.Audio584663_track_files
			);
			if (playlistExpandable) {
				// we can refresh it
				needRefreshAction = true;

				// start loading playlist
				long maxAge = 24 * 60 * 60 * 1000;
				// The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, for a
				// saved playlist. A value of 0 forces a fresh load when an open or pending info
				// dialog is being restored.
				if (showingTrackInfo || screenStateChanged) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built synchronously from the four track arrays, with
				// the stored shuffle and repeat modes, and the class name is used as the playlist
				// id.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio584663/playlist_1023639_845013_584663";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withTracks(this,
						R.array.Audio584663_track_files,
						R.array.Audio584663_track_titles,
						R.array.Audio584663_track_descriptions,
						R.array.Audio584663_track_types);
				resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is still loading, so no new load starts; its broadcast will deliver the
			// list to PlaylistManagerReceiver. On a new screen the flags are recomputed here,
			// while on recreation they came from the bundle.
			if (savedInstanceState == null) {
				// check if playlist needs expansion
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio584663_track_types,
						R.array.Audio584663_track_files
				);
				// we can refresh it
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh spinner, or marks it as pending until the
			// menu exists.
			if (Audio584663_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load body ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// check rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// initialize toolbar colors
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager service to read Audio584663_playlist.json, accepting a saved copy no older
	 * than maxAgeMillis. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and PLAYLIST_NOT_LOADED triggers expansion in the receiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.briritra.hanishakir.Audio584663.PlaylistManager.action.LOAD", null, this, Audio584663_PlaylistManager.class);
		loadIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584663_playlist.json");
		loadIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then restores the scroll position
	 * saved by savePlaybackPrefs. After that it consumes a pending auto-play request, but only
	 * once both a playlist and the service exist. Without either, it returns early and leaves the
	 * request for the service connection.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio584663
			));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is stored in the activity's private preferences, not in the named file
		// returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// should we start playing now?
		if (playlist == null || audioService == null) {
			return;
		}
		// With autoPlayTrack 3 and the service stopped, track 3 plays. With the service paused on
		// this same list, nothing plays, yet autoPlayTrack is still reset to -1.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			// The && binds tighter than ||. Playback starts when the service is stopped, or when it
			// is paused on a different list. A service paused on this same list is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingAutoPlay) {
			// pendingAutoPlay follows the same rule, but this branch starts from track 0.
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrackAt(0);
			}
		} else {
			// Nothing is queued, so the method returns without touching pendingAutoPlay.
			return;
		}
		pendingAutoPlay = false;
	}

	/**
	 * Lower-cases the activity type and appends _event, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Needs both the timer and the label. The label is forced visible because the blink may have
	 * stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer == null) {
			return;
		}
		if (currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Finds the seek bar again and redraws every control from the service. With no service, or
	 * with the service playing another list, the controls reset to a blank state and the rows are
	 * redrawn so none looks current. Otherwise the seek range, times and title come from the
	 * service, the poll loop restarts if playing, and a new seek listener is attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service title replaces the label only when the title view has not been looked up
			// since the last stop, or when nothing or no_track is shown. Otherwise text already
			// set, such as an error message, is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTrackTitle());
			}
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalDuration = audioService.getDuration();
			if (totalDuration != -1) {
				setTotalTimeText(TimeFormatter.format(totalDuration));
			} else {
				setTotalTimeText("0:00");
			}
			// The poll is posted only while playing; from then on progressRunnable reposts itself.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A user drag seeks the service only when it is playing this list; the time label follows
		// the thumb in either case.
		seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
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
	}

	/**
	 * Looks the view up lazily, so these setters still work after onStop has dropped cached views.
	 * A missing view is ignored.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows exactly one of play or pause. Playing counts only if the service is on this list, so
	 * playback started from another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Returns false whenever either side is missing; otherwise Playlist.isSameAs decides.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSameAs(servicePlaylist);
	}

	/**
	 * Stores the text in statusText before checking the view, so a title set while the view is
	 * absent still reaches onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the managed dialogs. The info dialog inflates audio_track_info into trackInfoView,
	 * where onPrepareDialog and onSaveInstanceState can reach its fields. The progress dialog
	 * cancels the running fetch when it is dismissed by back.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog result;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling also drops the pending item and removes the dialog. The next
				// showDialog then builds a fresh dialog, and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(dialogId);
		}
		return result;
	}

	/**
	 * Saves the scroll and playback position on every pause. retainingInstance is reset here and
	 * set again by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPrefs();
		retainingInstance = false;
	}

	/**
	 * Each time the menu opens, the submenu entry matching the stored mode is checked. The menu
	 * therefore reflects changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update the shuffle toggle menu
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null) {
			SubMenu shuffleMenu = shuffleGroup.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// update the repeat toggle menu
		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
		if (repeatGroup != null) {
			SubMenu repeatMenu = repeatGroup.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Promotes share to an always-visible action or removes it. The refresh item is kept only when
	 * needRefreshAction is set, and it is stored so that showRefreshAction can swap a spinner into
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	private MenuItem refreshMenuItem;

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the name
	 * under REPEAT_MODE with commit, so the next getRepeatMode returns it. A null or empty
	 * toastText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the local and service playlists and stores it under PLAYLIST_MODE. Turning
	 * shuffle on reshuffles the local list. The service list is reshuffled only when there is no
	 * local list or when the two do not hold the same items.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Handles toolbar items. Repeat entries act only when a playlist exists and otherwise fall
	 * through to the superclass. Shuffle entries break out of the switch, so after updating they
	 * still reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls to the current track, or shows a toast when the list has no valid
				// current index.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Scroll and position are saved before a forced re-expansion replaces the list.
			case R.id.refresh: {
				savePlaybackPrefs();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			// The share text prefers the service's title, followed by the stream URI for stream
			// items. With no service track it describes the list's current item, and if both yield
			// nothing it falls back to the app name.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
		}
		return (super.onOptionsItemSelected(item) ? true : false);
	}

	/**
	 * Formats a track into the listening_to string. Title Song, artist Band, year 1999 and no
	 * album gives Song (Band, 1999); with only an album it gives Song (Album). Stream items get
	 * their URI appended after a space. An item with no title uses its URI alone, and a null item
	 * formats an empty name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingName = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingName = title + " (";
					if (hasArtist) {
						nowPlayingName += artist;
						if (hasAlbum) {
							nowPlayingName += ", " + album;
						}
						if (hasYear) {
							nowPlayingName += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingName += album;
						if (hasYear) {
							nowPlayingName += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingName += year;
					}
					nowPlayingName += ")";
				} else {
					nowPlayingName = title;
				}
				if (item.isStream()) {
					if (nowPlayingName.length() > 0) {
						nowPlayingName += " ";
					}
					nowPlayingName += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingName = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingName);
	}

	/**
	 * A value of -1 means there is no swatch color, so the highlight comes from the toolbar
	 * theme's primary color when that theme attribute exists. The dim tint comes from the same
	 * theme's secondary color, or equals the highlight when there is no theme. Buttons, title and
	 * times get the highlight; the shuffle and repeat indicators get the dim tint.
	 */
	private void applyToolbarColors(int contrastingColor) {
		if (contrastingColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
			}
		} else {
			highlightColor = contrastingColor;
		}
		dimColor = highlightColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), highlightColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(highlightColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(highlightColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(highlightColor);
		}
	}

	/**
	 * A background of -1 leaves the control bar's color unchanged. The contrasting color,
	 * including -1, is passed on to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contrastingColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(contrastingColor);
	}

	/**
	 * Dispatches control-bar taps. Play hands this list to the service and sends a play intent for
	 * the list's current index, or 0 without a list. Prev and next move the service only when it
	 * is playing this list; otherwise they move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// set up service intent
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
			// state.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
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
				break;
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
	 * sync task, unbinds the service and unregisters all three receivers. Cached views are dropped
	 * so they are looked up again after a restart, and any refresh spinner is removed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio584663_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}
		// cancel cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbind audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// unregister audio broadcast receiver
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// unregister ringtone broadcast receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Binds to AudioService with BIND_AUTO_CREATE unless it is already bound or binding, and
	 * registers the three local receivers that are absent. It then draws the controls from
	 * whatever is known; the bound callback redraws them again later.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// bind to audio service
			Intent startIntent = new Intent("com.briritra.hanishakir.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// register broadcast receiver
			IntentFilter ifilter = new IntentFilter("com.briritra.hanishakir.broadcast.STATE_CHANGED");
			ifilter.addAction("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.briritra.hanishakir.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.briritra.hanishakir.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.briritra.hanishakir.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, ifilter);
			}
		}
		if (ringtoneReceiver == null) {
			// register broadcast receiver
			IntentFilter ifilter = new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ifilter);
			}
		}
		if (playlistReceiver == null) {
			// register broadcast receiver
			IntentFilter ifilter = new IntentFilter("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, ifilter);
			}
		}
		// refresh playback UI
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the dialog scroll offset only while the info dialog is showing. The pending item is
	 * saved only while a fetch is in progress. The menu and title flags are saved for onCreate to
	 * read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View mainView = trackInfoView.findViewById(R.id.scrollview);
				if (mainView != null) {
					trackInfoScrollY = mainView.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// start progress indicator?
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// need refresh action?
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		// is playlist expandable?
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that the activity is being recreated with retained state; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Loads the content ad again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base class runs; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		// stop track info task if necessary
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * On return to an expandable list, the manager's last status picks the action. EXPANDED runs
	 * expansion again, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio584663_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Builds a row's long-press menu. Each entry's group id is the action and its item id is the
	 * track index, which onContextItemSelected reads back. The track info entry needs a non-null
	 * item, and the ringtone entry needs isNonGsmPhone to return true.
	 */
	@Override
	public void onItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// ringtones can only be set on devices with a phone radio
		if (ringtoneMenuEnabled) {
			if (isNonGsmPhone()) {
				// add ringtone context menu item
				contextMenu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		// add notification sound context menu item
		if (notificationMenuEnabled) {
			contextMenu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the track index from the item id and the action from the group id. Set-as actions go
	 * straight to setAsWithPermission when system settings are writable, and otherwise ask for
	 * that access first. A case that breaks out still returns true; only an item id of -1 or an
	 * unknown group reaches the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		AudioItem trackItem;
		if (trackIndex == -1) {
			// no track index; let the superclass handle it
			return (super.onContextItemSelected(item));
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(CONTEXT_MENU_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsAndSet(CONTEXT_MENU_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsAndSet(CONTEXT_MENU_NOTIFICATION, trackIndex);
					}
					return true;
				}
				break;
			}
			case CONTEXT_MENU_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(CONTEXT_MENU_ALARM, trackIndex);
					} else {
						requestWriteSettingsAndSet(CONTEXT_MENU_ALARM, trackIndex);
					}
					return true;
				}
				break;
			}
			case CONTEXT_MENU_SHARE: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String shareText = buildNowPlayingText(trackItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			}
			case CONTEXT_MENU_TRACK_INFO: {
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLive();
						pendingTrackInfoItem = trackItem;
						// The fetch itself starts when the progress dialog is prepared, in
						// onPrepareDialog.
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			// Play-from-cache wraps a play intent for this track in a PendingIntent, together with
			// the playlist id, the manager prefix and a pending load intent. A bound cache service
			// downloads the track and receives that PendingIntent. Without one, a DOWNLOAD intent
			// carries it to a started cache service. IdGenerator gives the two PendingIntents
			// different request codes, so they stay distinct.
			case CONTEXT_MENU_PLAY_AUDIO_CACHE: {
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX",
								Audio584663_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);
						}
						Intent loadIntent = Audio584663_PlaylistManager.createLoadIntent(this, "Audio584663_playlist.json");
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent play = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (play != null) {
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, play);
							} else {
								// start audio cache service
								Intent downloadIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", play);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			// Queues a cacheable, non-live track for download. Without a bound cache service, a
			// DOWNLOAD intent with AUTOPLAY false starts the cache service instead.
			case CONTEXT_MENU_ADD_TO_DOWNLOAD_QUEUE: {
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.requestDownload(trackItem.uri);
							return true;
						}
						// start audio cache service
						Intent downloadIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			}
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_TRACK: {
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_PAUSE_AUDIO_CACHE: {
				// Pause and stop act only when the service is playing this list and the row is its
				// current track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			}
			case CONTEXT_MENU_STOP_AUDIO_CACHE: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}
			// Reset progress rewinds the service only for the current track of this list; the
			// stored progress is set to zero through the cache service when it is bound. Each
			// handled case then redraws the rows.
			case CONTEXT_MENU_RESET_PROGRESS: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						handled = true;
					}
					if (handled) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound cache service, or through a started DELETE
			// intent when none is bound.
			case CONTEXT_MENU_REMOVE_FROM_DOWNLOADED: {
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(trackItem.uri);
							return true;
						}
						// start audio cache service
						Intent deleteIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If access was granted and a
	 * request is pending, the stored action resumes through setAsWithPermission; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setAsWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes are ignored. A valid index plays the track just like the play entry in
		// the context menu.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list cursor, then plays only if the adapter has an item at that index and a
	 * service is bound. The service gets this list with autoplay off, then a play intent with the
	 * index. The title view is dropped so that refreshPlaybackUi looks it up again and takes the
	 * service title. If the service is not bound, binding with the play intent lets
	 * onServiceConnected redraw.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem trackItem = null;
		PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// set up service intent
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Returns true when there is no telephony service or the phone type is anything other than
	 * PHONE_TYPE_NONE. It returns false only for a device whose phone type is NONE.
	 */
	private boolean isNonGsmPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Settings.System.canWrite exists from API 23; on older versions access is reported as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending action, then offers to open the write-settings screen for this package.
	 * The result returns to onActivityResult with REQUEST_WRITE_SETTINGS. Any other answer, or a
	 * cancel, clears the pending request.
	 */
	private void requestWriteSettingsAndSet(final int what, final int trackIndex) {
		permissionRequestCode = what;
		permissionTrackIndex = trackIndex;
		String requestText = getString(R.string.write_settings_permission_request);
		showChoiceDialog(
				requestText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.briritra.hanishakir"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Runs the chosen set-as action once storage write access is held. Without access it either
	 * shows a rationale dialog or requests the permission directly, using the action id as the
	 * request code so that onRequestPermissionsResult knows what to do with the stored track
	 * index. With access, it calls setRingtoneOrSound and clears the pending request.
	 */
	private void setAsWithPermission(final int what, final int trackIndex) {
		permissionRequestCode = what;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String requestText = getString(R.string.file_save_permission_request);
				showChoiceDialog(
						requestText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestCode still holds the action id stored
										// at the start of setAsWithPermission.
										ActivityCompat.requestPermissions(Audio584663.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						what);
			}
		} else {
			switch(what) {
				case CONTEXT_MENU_RINGTONE:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * The request code is the action id. Empty results mean the request was interrupted, and
	 * nothing is set. The pending fields are cleared afterwards in every case, including codes
	 * passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Starts a manager expansion of the track resources into Audio584663_playlist.json, saving
	 * after expanding. The template playlist, with its name, modes and id, travels through the
	 * manager's static shared playlist rather than the intent, so it is set before startService. A
	 * PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, removes the spinner.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.briritra.hanishakir.Audio584663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584663_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio584663/playlist_1023639_845013_584663";
		playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio584663_PlaylistManager.setSharedPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584663_track_files);
		expandIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584663_track_titles);
		expandIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584663_track_descriptions);
		expandIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584663_track_types);
		expandIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584663_playlist.json");
		expandIntent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// show refresh progress
		showRefreshAction();
	}

	/**
	 * The list reaches the manager through the static shared slot, set before the SAVE request
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.briritra.hanishakir.Audio584663.PlaylistManager.action.SAVE", null, this, Audio584663_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584663_playlist.json");
		Audio584663_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), along with the list's
	 * playback state and current index, in the activity's private preferences. Nothing is written
	 * without a layout manager.
	 */
	private void savePlaybackPrefs() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	/**
	 * Reads the stored REPEAT_MODE name, defaulting to OFF. valueOf throws for a name that is not
	 * a constant. The fallback chain of playlist, then service, then OFF runs only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * A named preferences file holding shuffle and repeat. It is separate from the
	 * activity-private preferences used for scroll and position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.briritra.hanishakir.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Shuffle on only retints the current drawable with the highlight color. Off restores the
	 * shuffle drawable with the dim tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. The other modes use the plain repeat drawable,
	 * with the highlight tint for ALL_TRACKS and the dim tint for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Hands the track, its playlist folder and the ringtone type to SetRingtoneService when
	 * external storage is mounted. Live items are refused with a toast naming the type, and
	 * ringtones are refused when isNonGsmPhone returns false.
	 */
	private void setRingtoneOrSound(int trackIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						String typeName = getTypeLabel(type);
						String toast = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeLabel(type);
			String toast = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same listener handles OK and Cancel, so it must switch on the button id. Dismissing the
	 * dialog by back calls onCancel instead.
	 */
	private void showChoiceDialog(String text, DialogInterface.OnClickListener onClickYesNo, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickYesNo)
				.setNegativeButton(android.R.string.cancel, onClickYesNo)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Null or empty text is ignored, and the shared toast is created on first use.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A null URL never counts as new, so it never starts a fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name. The service maps the cache name to a file
	 * path, and that path is checked on disk.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	// moves the loaded playlist into the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service list does not match, it is kept unless it is the same list as the
				// new one. In that case the current index carries over. When the item at the
				// service's current index 4 is the playing item, index 4 is set on the new list.
				// Otherwise the playing item is looked up in the new list by identity, then by
				// URI, for example at 6.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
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
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// When the service has no list, the new one is handed over with no index adjustment.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Refreshes a managed dialog before each showing. For the info dialog, each section is filled
	 * from the saved strings, and the heading, divider and text are hidden together when empty.
	 * For the progress dialog, it starts the fetch that matches the pending item, so a progress
	 * dialog reopened after recreation resumes the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// title
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}
						// artist
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistDivider != null) artistDivider.setVisibility(View.GONE);
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						// album
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumDivider != null) albumDivider.setVisibility(View.GONE);
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						// year
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearDivider != null) yearDivider.setVisibility(View.GONE);
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						// shoutcast
						View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View scDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
							if (scDivider != null) scDivider.setVisibility(View.VISIBLE);
							if (scText != null) {
								scText.setText(trackInfoShoutcast);
								scText.setVisibility(View.VISIBLE);
							}
						} else {
							if (scHeading != null) scHeading.setVisibility(View.GONE);
							if (scDivider != null) scDivider.setVisibility(View.GONE);
							if (scText != null) {
								scText.setVisibility(View.GONE);
							}
						}
						// description
						View descHeading = trackInfoView.findViewById(R.id.description_heading);
						View descDivider = trackInfoView.findViewById(R.id.description_line);
						TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
							if (descDivider != null) descDivider.setVisibility(View.VISIBLE);
							if (descText != null) {
								descText.setText(trackInfoDescription);
								descText.setVisibility(View.VISIBLE);
								// The saved scroll is applied in a posted runnable, because before
								// layout the scroll view has no content height to scroll within.
								final ScrollView mainView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (mainView != null) {
									mainView.post(new Runnable() {
										@Override
										public void run() {
											mainView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descHeading != null) descHeading.setVisibility(View.GONE);
							if (descDivider != null) descDivider.setVisibility(View.GONE);
							if (descText != null) {
								descText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_PROGRESS: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live items fetch stream metadata unless their URI last failed. Non-live
					// assets are read through an asset file descriptor with the playlist folder as
					// prefix, so folder audio and URI a.mp3 open audio/a.mp3. All other items are
					// fetched over HTTP.
					if (item.type.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataFetchTask.ProgressListener listener = new Audio584663$16(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoListener listener = new Audio584663$17(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String file = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									file = folder + "/" + file;
								}
								task.execute(getAssets().openFd(file));
							} catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// the follow-up runnable is posted to the handler, so it runs
								// after this preparation returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio584663$18(this, item));
								}
							}
						} else {
							HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending item there is nothing to fetch; the response is posted to
					// the handler instead of running during preparation.
					if (handler != null) {
						handler.post(new Audio584663$19(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Swaps the refresh item's view for the refresh_progress spinner. If the item does not exist
	 * yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		startProgressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Applies results from the playlist manager. Loaded and expanded lists are taken from the
	 * shared slot, given the stored modes, synced into the service and shown, and loaded lists are
	 * saved again. NOT_LOADED starts an expansion, and an expansion error removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is decided before playlist is replaced. It is true when the service has
				// no list or holds the same list as the one being replaced, and in that case the
				// service is then given the new list.
				boolean playing = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playing = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist config = Audio584663_PlaylistManager.getSharedPlaylist();
				if (config != null) {
					playlist = config;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only a loaded list is saved here; expansion requests from expandPlaylist
					// already carry SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// need to expand playlist
				expandPlaylist();
			} else if ("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playing = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist config = Audio584663_PlaylistManager.getSharedPlaylist();
				if (config != null) {
					playlist = config;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.briritra.hanishakir.Audio584663.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs the STATUS extra to name a PlaylistStatus constant. Loading
					// and saving errors leave the screen unchanged.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but drops every broadcast while no service is
	 * bound or while it plays a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.briritra.hanishakir.extra.STATE"));
				intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
				// Playing redraws everything, and Paused starts the blink. Stopped zeroes the bar
				// and clears any shown title other than no_track. Preparing shows the new title
				// with the pause button. Rows are redrawn afterwards, so the current-row highlight
				// follows the state.
				switch (state) {
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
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
					}
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts move the bar directly; a missing SEEK_POSITION extra reads
				// as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// must set to "no track" to clear it
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// playback is stopped; clear the displayed title
					nowPlayingText = "";
				}
				// set track title
				setTrackTitle(nowPlayingText);
			} else if ("com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.briritra.hanishakir.broadcast.ERROR".equals(action)) {
				// The error text replaces the title; a null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the service;
	 * owner must be set before execute. A record flagged downloaded loses the flag when storage is
	 * unavailable or its file is gone. A DOWNLOADED-state record without the flag gains it when
	 * the file exists, and otherwise drops to NONE. The result reports whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio584663 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheAllowed = NetworkUtils.isStorageAvailable();
				boolean online = NetworkUtils.isNetworkAvailable();
				if (owner.audioService != null) {
					boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem servicePlaylistItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUri = item.uri;
						boolean itemSame = item.isSameAs(servicePlaylistItem);
						if (owner.cacheService.isTracked(audioUri)) {
							CacheItem entry = owner.cacheService.getCacheItem(audioUri);
							if (entry.downloaded) {
								if (!(cacheAllowed && owner.isCachedFilePresent(entry.fileName))) {
									owner.cacheService.setDownloaded(audioUri, false);
									changed = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && owner.isCachedFilePresent(entry.fileName)) {
									owner.cacheService.setDownloaded(audioUri, true);
								} else {
									owner.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState itemState = entry.state;
							// While online, queued items that are cacheable and not live are
							// requested again. PLAYING or STREAMING records for tracks the service
							// is not on become STOPPED.
							if (online && itemState == CacheItem.CacheState.QUEUED) {
								// download item automatically if in queue
								if (item.isCacheable() && !item.type.isLive()) {
									owner.cacheService.requestDownload(item.uri);
								}
							} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
								if (!sameList || !itemSame) {
									owner.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track on this list is marked STREAMING or PLAYING
						// while it plays, and PAUSED while paused.
						if (sameList && itemSame) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file-presence checks run; no playback states are
					// touched.
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUri = item.uri;
						if (owner.cacheService.isTracked(audioUri)) {
							CacheItem entry = owner.cacheService.getCacheItem(audioUri);
							if (entry.downloaded) {
								if (cacheAllowed && owner.isCachedFilePresent(entry.fileName)) {
									continue;
								}
								owner.cacheService.setDownloaded(audioUri, false);
							} else {
								if (entry.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAllowed && owner.isCachedFilePresent(entry.fileName)) {
									owner.cacheService.setDownloaded(audioUri, true);
								} else {
									owner.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Rows are redrawn on the main thread only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
	 * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
	 * fields.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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
	 * Shows the track info dialog for the given item and stream metadata.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the fetch state at once. Then, on the main thread, it closes the progress dialog
		// and fills the info fields. Stream metadata that is present and is not the shared empty
		// instance adds the song title under the track title, plus lines for status, current and
		// unique listeners, peak listeners, maximum listeners and bitrate. Artist, album and year
		// are set blank here.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastInfo = "";
					if (info != null && info != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 reads as offline, and any other value as online.
						shoutcastInfo += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
