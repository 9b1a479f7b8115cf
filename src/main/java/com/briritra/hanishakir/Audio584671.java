/*
 * Shows one audio playlist as a scrolling list with a control bar, and drives playback through a
 * bound AudioService, which it commands by starting it with play, pause, stop, previous and next
 * action intents. The playlist is either built at once from resource arrays or obtained from
 * Audio584671_PlaylistManager, which loads a saved JSON copy or expands the list and answers with
 * local broadcasts handled by PlaylistManagerReceiver. While the service plays this same playlist,
 * AudioServiceReceiver and progressUpdater keep the seek bar, times, title and play/pause buttons
 * in step with it. Each row's context menu offers track info, setting the track as a ringtone,
 * notification or alarm sound behind a write-settings then storage permission chain, sharing, and
 * cache download actions. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the local playlist and the service's playlist.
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
 * The activity passes itself to PlaylistAdapter in refreshList, which is how row taps and row
 * long-presses reach onItemClick and onItemContextMenu; control-bar buttons reach onClick through
 * the listeners set in onCreate.
 */
public class Audio584671  extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
	private static boolean enabledFlag = true;

	/**
	 * A single NavigationChecker shared by every instance of this screen; isParentReachable asks
	 * it about the "material" key on each call.
	 */
	private static AndromoActivity.NavigationChecker sharedHelper = new AndromoActivity.NavigationChecker();

	/**
	 * Set only when onToolbarSwatchReady receives a primary colour other than -1, and then painted
	 * onto the music control bar's background.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no_track string to decide whether a newer title may
	 * replace it.
	 */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null until
	 * the first connection, so every use checks it first.
	 */
	private AudioService audioService;

	// Service receivers.
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;

	/**
	 * Set only by cacheServiceConnection. When it is null, the download and delete menu actions
	 * start AudioCacheService with an intent instead of calling it, the cancel action does
	 * nothing, and CacheSyncTask skips its pass.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Managers.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop; its onPostExecute checks isCancelled, so a cancelled pass
	 * does not redraw the list.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Root of the track info dialog, inflated in onCreateDialog for dialog 2 and searched by
	 * onPrepareDialog and onSaveInstanceState for its text rows and scroll view.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState reads it from
	 * the view while the dialog is open, onCreate restores it with 0 as default, and
	 * onPrepareDialog re-applies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog's rows, set by showTrackInfo and saved and restored by key. A
	 * null or empty value hides that row's heading, divider line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. It must be set before showDialog(3) because
	 * onPrepareDialog reads it to start the request; it is saved as the "GettingTrackInfo"
	 * parcelable and, when restored non-null, counts as resuming track info in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * The running info request; cancelling the progress dialog or destroying the activity cancels
	 * it with interruption allowed and drops the reference.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A uri compared by isNewHtml: a live item whose uri equals it skips the metadata fetch and
	 * shows empty info. It is volatile and kept across restarts under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays call for expanding the playlist through the playlist manager.
	 * Then onStop saves the list, onRestart reloads or re-expands it, and the refresh action is
	 * offered.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to play the first track once both the playlist and the service exist;
	 * onServiceConnected and refreshList consume it and clear it so it fires at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Many methods call recyclerView.getAdapter() without a null check, so onCreate must assign
	 * this before any of them runs.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items for manipulating UI state.
	private MenuItem refreshMenuItem;

	// State, particularly for restoration from configuration changes.
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; saved across restarts so a recreated menu
	 * matches.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is meant to be shown. showTrackInfo sets it, the dialog's OK button and
	 * cancel clear it, and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist on screen. It is built in onCreate or replaced when PlaylistManagerReceiver
	 * gets a loaded or expanded list, so it can be null until a broadcast arrives and most methods
	 * check for that.
	 */
	private Playlist playlist;

	private AudioCacheApi audioCacheApi;

	// UI elements.
	private SeekBar seekBar;
	/**
	 * Views found lazily by findViewById and cached; onStop drops trackTitleView and seekBar so
	 * the next lookups find the current ones.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int appNameId = -1;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index held while the
	 * permission flow runs, -1 when nothing is pending. The group also serves as the
	 * requestPermissions request code, which onRequestPermissionsResult switches on.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
	 * one on screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Starting colour values until applyToolbarColors, which onCreate calls, replaces them. Play,
	 * pause, previous, next and the time and title texts use activeTint; shuffle and repeat use
	 * inactiveTint while their mode is off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * serviceBinding marks a bindService call in flight and serviceBound a live connection.
	 * onStart binds only when both are false and onStop unbinds when either is true, so one
	 * binding is made per start.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for context-menu entries; onItemContextMenu adds an entry and onContextItemSelected
	 * acts on it only while its switch is on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility the blink timer applies on its next tick.
	 */
	private boolean blinkVisible = false;

	// Other fields.
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on first creation, -1 otherwise.
	 * onServiceConnected or refreshList plays it once and resets it to -1; it takes priority over
	 * autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands back a reference whose target can be gone, so audioService may
			// still be null after this line; the following steps check it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The controls are redrawn first so they show the service's state even when no
			// playlist exists yet.
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();

			// Three outcomes: the service holds a non-empty playlist that isSameAs ours, so its
			// instance replaces ours and its current track and state show in the rows; it holds
			// nothing or an empty list, so ours is handed over; or it holds a different non-empty
			// list, which is left playing. In both handing cases autoplay is switched off and
			// startIndex reset to 0.
			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();

				if (current != null && current.size() != 0)
				{
					if (playlist.isSameAs(current))
					{
						playlist = current;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(current);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over the pending first-track
				// request; both are cleared here so a later reconnection does not replay them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			// Each connection selects "audio_cache.dat" first and then passes this screen's own
			// file name to mergeAndDeleteFile, always in that order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio584671_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public final void run()
	{
		// Each tick applies blinkVisible and then flips it, so ticks alternate visible and
		// invisible; stopBlink forces the view visible after stopping so the time is not left
		// hidden.
		if (currentTimeView != null)
		{
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	} });

	/**
	 * Started by updatePlaybackUi while the service plays; it re-posts itself every 1000 ms on the
	 * seek bar and stops on its own once isPlaying turns false or the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() { @Override public final void run()
	{
		if (audioService == null || seekBar == null)
			return;

		// A position of -1 means the service has none; the time text then shows 0:00.
		int position = audioService.getPosition();
		if (position != -1)
		{
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));
		}
		else
		{
			seekBar.setProgress(position);
			setCurrentTimeText("0:00");
		}

		if (audioService.isPlaying())
			seekBar.postDelayed(this, 1000L);
	} };

	/**
	 * Negative indices from the adapter are ignored; any other index goes straight to playTrack.
	 */
	@Override
	public final void onItemClick(int track)
	{
		if (track < 0)
			return;

		playTrack(track);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group id the action, which
	 * onContextItemSelected decodes. Example: long-pressing track 3 with every switch on, a phone
	 * radio and a known item adds (6,3) info, (1,3) ringtone, (2,3) notification, (3,3) alarm and
	 * (4,3) share. A missing playlist or an invalid index adds no entries at all.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int track)
	{
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(track))
			return;

		AudioItem item = playlist.getItem(track);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, track, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry needs a phone radio as reported by hasTelephony.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(1, track, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(4, track, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584671_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the one requestSettingsPermission uses for the system write-settings
	 * screen. If the permission is now granted and a group and track are pending, the flow
	 * continues to the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system "modify system settings" screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts its play action at the playlist's current
	 * index, or 0 without a playlist. Pause and stop send the matching actions. Previous and next
	 * move the service when it plays this list; otherwise they only move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist even if it was playing another one, so Play
				// switches playback to this screen's list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				if (playlist != null)
					serviceIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", playlist.getCurrentIndex());
				else
					serviceIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", 0);

				serviceIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays another list or none, only this playlist's cursor moves and
			// the rows redraw to mark it; nothing starts playing.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and each switch shows a toast naming
			// the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap,
			// toasting the new mode each time.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode)
			{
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

	/**
	 * The item id is the track index and the group id the action. Groups 1 to 3 start the
	 * sound-setting permission chain, 4 shares, 6 opens track info, 11 and 12 download with or
	 * without playing, 13 cancels a download, 14 and 15 play, 16 and 17 pause and stop the current
	 * track, 18 restarts it, 19 deletes the cached file. Other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 marks an item that is not a track entry, so the superclass handles it.
		int track = item.getItemId();
		if (track == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();

		switch (group)
		{
			case 1:
				if (ringtoneMenuEnabled)
				{
					// The write-settings permission is checked first; the storage permission step
					// in requestRingtonePermission follows only once it is held.
					if (canWriteSettings())
						requestRingtonePermission(1, track);
					else
						requestSettingsPermission(1, track);
				}
				return true;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, track);
					else
						requestSettingsPermission(2, track);
				}
				return true;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, track);
					else
						requestSettingsPermission(3, track);
				}
				return true;

			case 4:
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							// The share text is built from the chosen row's item, with a fallback
							// that names the app when it comes out empty.
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				return true;

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						audioItem.type.isLive();

						// onPrepareDialog for dialog 3 reads pendingItem to start the fetch, so it
						// must be set before showDialog.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Download then play: a PLAY intent for AudioService carrying the track index,
			// playlist id, playlist manager prefix, title and a pending intent that reloads the
			// saved playlist file is wrapped in a PendingIntent and passed along with the download
			// request. Only cacheable, non-live items qualify; anything else falls through to
			// return true.
			case 11:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						// Fresh request codes from IdGenerator keep each PendingIntent from
						// matching an existing one, since PendingIntent matching ignores extras
						// and would otherwise reuse an older intent's extras.
						int generatorId = IdGenerator.next();
						Playlist playlistUpdated = playlist;
						String title = audioItem.title;

						final Intent serviceIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, this, AudioService.class);

						serviceIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", track);
						serviceIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

						if (playlistUpdated != null)
							serviceIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", playlistUpdated.id);

						serviceIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX", Audio584671_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);

						Intent load = Audio584671_PlaylistManager.createLoadIntent(this, "Audio584671_playlist.json");
						serviceIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, generatorId, serviceIntent, 0);
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With a bound cache service the download is requested directly; otherwise
						// the same request travels as extras on a DOWNLOAD intent with AUTOPLAY
						// set to true.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent cacheIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}

						// Leaving by break rather than return runs the shared analytics lines
						// after the switch.
						break;
					}
				}
				return true;

			// Download only: the same eligibility checks as group 11, with AUTOPLAY false and no
			// playback intent.
			case 12:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(audioItem.uri);
							return true;
						}

						Intent cacheIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				return true;

			// Cancelling needs a bound cache service; without it the selection is consumed and
			// nothing else happens.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Both groups play the row and then fall through to the analytics lines after the
			// switch.
			case 14:
			case 15:
				playTrack(track);
				break;

			// Pause and stop apply only when the service plays this playlist and the row is its
			// current track; startIndex and autoplay are reset before the action is sent.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			// Restart: for the service's current track the service seeks to 0 and, with a cache
			// service, the stored progress for the uri is set to 0; for any other track only the
			// stored progress is reset, which needs the cache service. Rows redraw when either
			// happened.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(track), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(track), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// The cached copy is deleted directly through a bound cache service, or by a DELETE
			// intent otherwise.
			case 19:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(audioItem.uri);
							return true;
						}

						Intent cacheIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only through break: group 11 after a download request, and groups 14 and 15.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Order matters: the controls are inflated and wired, the list view set up, saved state
	 * restored and launch extras read, and only then is the playlist chosen, since that choice
	 * reads showingTrackInfo and the resuming flag restored above.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio584671_activity_title);

		// Inflate music control bar.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
			// later looks up R.id.music_controls as a LinearLayout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means not resolved yet; the app's label is used.
		if (appNameId == -1)
			appNameId = ActivityUtils.getAppNameId(this);

		boolean resumingTrackInfo;

		// Either restored flag marks the track info dialog as being resumed: the dialog was
		// showing, or a fetch was pending.
		if (savedInstanceState != null)
		{
			resumingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = resumingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				resumingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			resumingTrackInfo = false;

		// Launch extras are read only on first creation, so a recreated screen does not replay the
		// autoplay request.
		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is idle, an expandable list is loaded from its saved copy and
		// a plain one is built at once from the four resource arrays and shown. When the manager
		// is busy, its broadcast will deliver the list; a fresh start only recomputes the
		// expandable flag, and the spinner shows while it expands.
		if (!Audio584671_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio584671_track_types,
				R.array.Audio584671_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A cached playlist older than one day is reloaded, unless track info is being restored.
                loadPlaylistCache(!showingTrackInfo && !resumingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio584671/playlist_1023639_845013_584671";

				Playlist.PlaylistExpander trackExpander = expander.withTracks(
						this,
						R.array.Audio584671_track_files,
						R.array.Audio584671_track_titles,
						R.array.Audio584671_track_descriptions,
						R.array.Audio584671_track_types);
				trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				// The class name becomes the playlist id, the same id group 11 passes to the
				// service as PLAYLIST_ID.
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio584671_track_types,
					R.array.Audio584671_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio584671_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 the indeterminate
	 * progress dialog shown while info is fetched. Both ways of closing dialog 2 clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case 3:
				// Progress dialog while track info is fetched.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    // Cancel the pending request and reset state.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                } });

				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced into the action bar when sharing is enabled and removed otherwise.
	 * The refresh item stays only when needRefreshAction is set, and a spinner requested before
	 * the menu existed, recorded in progressActive, starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch, drops references, and stops the blink timer so its runnable no
	 * longer toggles the time view.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and starts a new expansion. Share prefers the service's
	 * current title, unless it is the no_track text, and appends a stream's uri; otherwise it uses
	 * the local current item, and falls back to naming the app.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.share:

				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					// A streaming item's uri is appended after a space: title "Song" on a stream
					// gives the listening_to text for "Song", a space, then the uri; without a
					// usable title the uri stands alone.
					if (currentItem != null && currentItem.isStream())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Each pause stores the list position and playback state so refreshList can scroll back to the
	 * same row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Dialog 2 shows the title, falling back to track_has_no_title, and five sections; each
	 * section's heading, line and text are visible only when its value is non-empty. Dialog 3
	 * starts the info request for pendingItem each time it is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the view has not been laid out yet;
							// scrolling at once would have no content height to scroll through.
							scrollView.post(new Runnable() { @Override public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							} });
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}

				break;

			case 3:
			{
				AudioItem item = pendingItem;

				// Without a pending item there is nothing to fetch, so an error toast is posted
				// instead.
				if (item == null)
				{
					// Display error message if track info could not be found.
					if (uiHandler != null)
						uiHandler.post(new AudioTrackInfoErrorToast(this));

					break;
				}

				// Live items fetch stream metadata unless their uri equals lastBadHtml, in which
				// case the dialog opens at once with empty info.
				if (item.type.isLive())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;

						MetadataFetchTask streamTask = new MetadataFetchTask(new AudioTrackLoadCallback(this, item));
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						break;
					}

					showTrackInfo(item, TrackInfo2.empty());
					break;
				}

				pendingItem = item;

				AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, item);

				// Assets are opened under the playlist folder: folder "audio" and uri "a.mp3" give
				// "audio/a.mp3", while a null or empty folder leaves "a.mp3". An open failure
				// clears the request and posts the fallback instead.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;
					try
					{
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					}
					catch (IOException e)
					{
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						// Display error message if track info could not be found.
						if (uiHandler != null)
							uiHandler.post(new AudioTrackInfoFallback(this, item));
					}
					break;
				}

				// Any other item is fetched over HTTP from its uri.
				HttpTrackInfoTask fetchTask = new HttpTrackInfoTask(callback);
				pendingTask = fetchTask;
				fetchTask.execute(new String[] { item.uri });
				break;
			}
		}
	}

	/**
	 * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu is
	 * about to show; repeat falls back to the off entry for any mode but the two named.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

			if (shuffleModeMenu != null)
			{
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
										R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem typeItem = shuffleModeMenu.findItem(resId);
				if (typeItem != null)
				{
					typeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null)
			{
				int resId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem typeItem = repeatModeMenu.findItem(resId);
				if (typeItem != null)
				{
					typeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context-menu group passed by requestRingtonePermission: 1, 2 and 3
	 * set the pending track as ringtone, notification or alarm sound when the grant succeeded. The
	 * pending pair is cleared on every path, including denials and other request codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For expandable lists only: a manager status of EXPANDED triggers a fresh expansion, SAVED
	 * reloads the saved copy with a one-day age limit, and any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio584671_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylistCache(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll is read only while it is showing; otherwise no scroll value is saved and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binding uses the START action with BIND_AUTO_CREATE; until onServiceConnected runs,
	 * audioService is null. Each receiver is registered once per start with the local broadcast
	 * manager, so only broadcasts sent inside this app's process reach them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// Bind to the media service.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Attach listener for playback status.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.briritra.hanishakir.broadcast.STATE_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.POSITION_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.TRACK_CHANGED");
			filter.addAction("com.briritra.hanishakir.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Attach listener for setting sounds.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Attach listener for playlist manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// On a fresh start this runs before the binding completes, so the controls first show the
		// idle state and are redrawn in onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters all three receivers and drops cached views; onStart sets
	 * each of them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio584671_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A primary colour of -1 means none was found, leaving the control bar background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * statusText is updated even when no title view exists, so later lookups and saved state see
	 * the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    /**
     * Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)";
     * with album "LP" as well it gives "Song (LP, Band, 1999)". A stream appends a space and its
     * uri. With no title the uri alone is used, and with neither the inner text is empty. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
	{
		// Title (Album, Artist, Year) followed by the link when it can be shared.

		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";

					if (hasAlbum)
					{
						details += album;

						if (hasArtist)
							details += ", " + artist;

						if (hasYear)
							details += ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							details += artist;

							if (hasYear)
								details += ", " + year;
						}
						else
						{
							if (hasYear)
								details += year;
						}
					}

					title = details + ")";
				}

				if (item.isStream())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
				text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * -1 takes activeTint from the toolbar theme's primary colour, leaving it unchanged when no
	 * toolbar style is set; any other value is used directly. inactiveTint equals activeTint
	 * unless a toolbar style exists, in which case the theme's secondary colour is looked up with
	 * activeTint passed along.
	 */
	private void applyToolbarColors(int highlightColor)
	{
    	if (highlightColor == -1)
		{
			int toolbarStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0)
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarStyleId));
		}
		else
			activeTint = highlightColor;

		inactiveTint = activeTint;
		int toolbarStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0)
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarStyleId), activeTint);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeTint);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeTint);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeTint);
	}

	/**
	 * True only when a cache service is bound, the url is non-empty and a file exists at the path
	 * the service maps it to.
	 */
	private boolean isCachedFile(String url)
	{
		if (audioCacheService == null)
			return false;

		if (url == null || url.length() == 0)
			return false;

		String path = audioCacheService.getFilePath(url);
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings grant, so the check returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
	 * returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return true;
	}

	/**
	 * Swaps the refresh item's icon for the progress layout when the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

		// Remember to start it once the menu item exists.
		progressActive = refreshMenuItem == null;
	}

	/**
	 * Restores the plain refresh icon and clears any deferred start.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		progressActive = false;
	}

	/**
	 * Looks the seek bar up again each call. When no service is bound or it plays another list,
	 * everything shows the idle state: disabled bar, 0:00 times, no_track title, no blink.
	 * Otherwise the bar's max is the duration, position and times come from the service, progress
	 * updates are scheduled while playing, and user drags seek only while this list plays.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when no title is set yet or the no_track
					// text shows, so a newer now-playing text from the service is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService == null)
								return;

							if (isPlayingPlaylist())
								audioService.seekTo(progress);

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
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause while this playlist is playing, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean play)
	{
		boolean playing = play && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Used when the service stops; looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Reconciles the cache service's records for each playlist item with files on disk and with
	 * the service's playback, then redraws rows if anything changed. activity must be assigned
	 * before execute, since doInBackground dereferences it; the loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio584671 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Downloaded records are trusted only while dataConnected is true; queued
				// downloads are requested only while wifiConnected is true.
				boolean dataConnected = NetworkUtils.isStorageAvailable();

				boolean wifiConnected = NetworkUtils.isNetworkAvailable();

				if (activity.audioService != null)
				{
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used so that no
					// item counts as current.
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String path = item.uri;
						boolean current = item.isSameAs(currentItem);

						if (activity.audioCacheService.isTracked(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

							// Example: a record marked downloaded whose file is gone loses the
							// flag; a record in state DOWNLOADED without the flag gains it when
							// the file exists, and falls back to NONE when it does not.
							if (cacheItem.downloaded)
							{
								if (!(dataConnected && activity.isCachedFile(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (dataConnected && activity.isCachedFile(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(path, true);
								else
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// Queued items are requested again only for cacheable, non-live
							// tracks.
							if (wifiConnected && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLive())
									activity.audioCacheService.requestDownload(item.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!matches || !current))
							{
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (matches && current)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);

								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String path = item.uri;

						if (activity.audioCacheService.isTracked(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

							if (cacheItem.downloaded)
							{
								if (!(dataConnected && activity.isCachedFile(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (dataConnected && activity.isCachedFile(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(path, true);
								else
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The rows are redrawn only when the pass changed a record and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The local cursor moves even when playback cannot start. The item is taken from the adapter;
	 * without it or without a service nothing is sent. The play intent starts the service, and if
	 * no connection exists yet the same intent is used to bind, leaving onServiceConnected to
	 * redraw the controls.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
			playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = (AudioItem) adapter.getItem(track);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", track);

			startService(intent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Acts only once currentTimeView has been cached by setCurrentTimeText.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SEQUENTIAL resets the icon and uses inactiveTint; SHUFFLE keeps the current drawable with
	 * activeTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;

		int tint;

		switch (shuffleMode)
		{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = inactiveTint;
				break;

			case SHUFFLE:
				tint = activeTint;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
		}

		shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The local playlist takes the mode and is reshuffled when SHUFFLE is chosen. The service's
	 * playlist takes the mode too but is reshuffled only when hasSameItems reports it does not
	 * match the local list just shuffled. The mode is committed to preferences under
	 * "PLAYLIST_MODE", which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String playlistMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean matches = playlist != null && audioPlaylist.hasSameItems(playlist);

				if (!matches)
					audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if (playlistMessage != null && playlistMessage.length() > 0)
			showToast(playlistMessage);
	}

	/**
	 * The service, the local playlist, the icon and the "REPEAT_MODE" preference all take the new
	 * mode; the toast appears only when a message is given, as from the control bar rather than
	 * the options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String playlistMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (playlistMessage != null && playlistMessage.length() > 0)
			showToast(playlistMessage);
	}

	/**
	 * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
	 * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
	 * fields.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		if (trackInfoView != null)
			trackInfoView.scrollTo(0, 0);
	}

	/**
	 * The dialog work is posted to uiHandler, created with the activity on the main thread. With
	 * metadata, the title becomes the item title, two line separators and the song title, e.g.
	 * "Radio", blank line, "Song"; without a song title it is the item title alone. The stream
	 * block lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album
	 * and year are cleared each time.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;

		if (uiHandler == null)
			return;

        uiHandler.post(new Runnable() {
            @Override
            public final void run()
            {
                removeDialog(3);

				// The empty info is compared by reference against the instance TrackInfo2.empty()
				// returns.
				if (info != null && info != TrackInfo2.empty())
				{
					String separator = System.getProperty("line.separator");

					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
					trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
						separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
						separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
						separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
						separator + getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
				trackInfoDescription = item.description;
                trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
            }
        });
	}

	/**
	 * soundType is a RingtoneManager type (ringtone, notification or alarm); getSoundLabel throws for
	 * any other value. The checks run in a fixed order: external storage mounted, playlist
	 * present, valid index, not a live stream, and telephony for ringtones. Each failure ends with
	 * its own toast.
	 */
	private void setAsSound(int track, final int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(track))
			item = playlist.getItem(track);

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService gets the item, the playlist folder and the sound type; its result
		// comes back as a RINGTONE_SET or ERROR broadcast to the receiver registered in onStart.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", soundType);

		startService(intent);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its current track. If the
	 * service's list neither matches the loaded one nor isSameAs it, the service keeps its own
	 * list. When it is the same playlist, the current index is carried over; if that index no
	 * longer points at the service's current item, the item is searched for in the loaded list,
	 * first as an item, then by uri. Example: the service plays uri U at index 4 and U sits at
	 * index 2 in the loaded list, so index 2 becomes current.
	 */
	private void setWithPlaylist(Playlist loadedPlaylist)
    {
		if (audioService == null || loadedPlaylist == null)
			return;

		Playlist oldPlaylist = audioService.getPlaylist();

		if (oldPlaylist != null)
		{
			Playlist.checkState();

			if (!oldPlaylist.matches((Object) playlist))
			{
				if (!oldPlaylist.isSameAs(loadedPlaylist))
					return;

				int newCurrentIndex = oldPlaylist.getCurrentIndex();

				// Find the service's current track in the loaded playlist.
				if (newCurrentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						newCurrentIndex = loadedPlaylist.indexOf(currentItem);
						if (newCurrentIndex == -1)
							newCurrentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
					}
					else
						newCurrentIndex = -1;
				}

				// An index that is not valid in the loaded list, such as -1 when the track is
				// absent, leaves its current index unchanged.
				if (loadedPlaylist.isValidIndex(newCurrentIndex))
					loadedPlaylist.setCurrentIndex(newCurrentIndex);
			}

			loadedPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
    }

	/**
	 * OFF resets the plain icon with inactiveTint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain one, both finishing with activeTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton == null)
			return;

		int tint;

		switch (repeatMode)
		{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveTint;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeTint;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = activeTint;
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
    	new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

    /**
     * Throws IllegalArgumentException for a type other than those three.
     */
    private String getSoundLabel(int soundType)
    {
    	int resId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
    }

	/**
	 * Stores the pending group and track, then asks the user; OK opens the system write-settings
	 * screen for this package with request code 50, answered in onActivityResult, while Cancel or
	 * dismissal drops the pending request.
	 */
	private void requestSettingsPermission(int playlistGroup, int track)
	{
		pendingPermissionType = playlistGroup;
		pendingPermissionTrack = track;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.briritra.hanishakir"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
			);
	}

	/**
	 * Stores the pending pair, then checks the storage permission. Without it, a rationale dialog
	 * or a direct request follows, using the group as request code, and onRequestPermissionsResult
	 * finishes the job, so the pair must stay set. With it, the group is mapped to a sound type at
	 * once and the pair is cleared.
	 */
	private void requestRingtonePermission(final int playlistGroup, final int track)
	{
		pendingPermissionType = playlistGroup;
		pendingPermissionTrack = track;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio584671.this, new String[] { permission }, pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
				new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { permission }, playlistGroup);
			return;
		}

		// Menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4.
		switch (playlistGroup)
		{
			case 1:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy, passing the maximum age; the answer
	 * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylistCache(long maxAgeMillis)
	{
		Intent intent = new Intent("com.briritra.hanishakir.Audio584671.PlaylistManager.action.LOAD", null, this, Audio584671_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584671_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager is seeded through a static slot with a playlist built from the same settings as
	 * onCreate but without the withTracks step, then given the four resource array ids and told to
	 * save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.briritra.hanishakir.Audio584671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584671_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio584671/playlist_1023639_845013_584671";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio584671_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584671_track_files);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584671_track_titles);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584671_track_descriptions);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584671_track_types);

		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584671_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The list travels to the manager through the same static slot, which must be filled before
	 * the SAVE intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.briritra.hanishakir.Audio584671.PlaylistManager.action.SAVE", null, this, Audio584671_PlaylistManager.class);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584671_playlist.json");
		Audio584671_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Restores the scroll position written by savePlaybackState. A pending autoplay runs only if
	 * the service is stopped, or paused on another playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created on the first call and only re-pointed at the new playlist
		// afterwards.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584671));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

        // "listIndex" lives in the activity's own preferences, separate from the getPrefs file
        // that holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
			int firstVisiblePosition = preferences.getInt("listIndex", 0);
	        if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisiblePosition);
        }

        if (playlist == null || audioService == null)
            return;

		// Autoplay never interrupts: it runs only when the service is stopped, or paused on
		// another playlist, and the request is cleared either way.
		if (autoPlayTrack >= 0)
		{
			boolean matches = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !matches))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayPending)
				return;

			boolean matches = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !matches))
				playTrack(0);
		}

		autoPlayPending = false;
    }

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The stored name defaults to OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getPrefs();

		Playlist.RepeatMode repeatMode = null;

		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Reads "PLAYLIST_MODE" the same way, defaulting to SEQUENTIAL; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();

		Playlist.ShuffleMode shuffleMode = null;

		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * False for a null url and for the uri stored in lastBadHtml; true otherwise, including when
	 * lastBadHtml is null.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.briritra.hanishakir.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Example: when row 7 is partly visible and row 8 fully, 8 is stored; when no row is fully
	 * visible, -1 becomes 0. The playlist's playback state name and current index are stored
	 * beside it.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				android.content.SharedPreferences.Editor preferencesEditor = preferences.edit();

				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
					{
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * The gate for most playback UI: true only when the service is bound and holds a playlist that
	 * isSameAs the one on screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * matches is computed before playlist is replaced, so it compares the service's list with the
	 * old local one, or is true when the service has none. Loaded and expanded lists both take the
	 * stored modes and go to the service; a loaded list is also saved back and the controls
	 * redrawn. NOT_LOADED starts an expansion. The spinner stops after any expanded broadcast and
	 * on an ERROR_EXPANDING status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean matches = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio584671_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setWithPlaylist(playlist);
					refreshList();
					updateModeIcons();

					savePlaylist();

					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean matches = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio584671_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setWithPlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved.
			}
			else if ("com.briritra.hanishakir.Audio584671.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String state = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
				if (state != null)
				{
					// valueOf throws IllegalArgumentException if the STATUS extra does not name a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. State changes drive the
	 * buttons and blink: Preparing and Playing show pause, Stopped and Paused show play, and only
	 * Paused blinks the time; the rows redraw after each. Position changes move the bar,
	 * now-playing text sets the title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
				intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// string or for null.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						// When stopped, a real title is blanked while the no_track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
				return;
			}

			if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Use the text provided by the service to update the UI.
				String nowPlaying = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked when the service is stopped
				// and a real title already shows, matching the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
				return;
			}

			// Of the remaining actions only ERROR updates the screen, by showing its message as
			// the title when one is given.
			if (!"com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action)
					&& "com.briritra.hanishakir.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
}
