/*
 * Shows one audio playlist as a list with transport, shuffle and repeat controls, and drives a
 * bound AudioService by sending it action intents. The list is either built from resource arrays
 * or comes from Audio584665_PlaylistManager, which loads or expands it in the background, parks it
 * in a static slot read by getCurrentPlaylist, and replies by local broadcast. Most methods share
 * the playlist field, the bound service and the saved shuffle and repeat modes.
 * isCurrentPlaylistPlaying gates the UI updates that should follow the service only while it holds
 * this list. onCreate builds views and requests the list, onStart binds and registers receivers,
 * and onStop saves, unbinds and unregisters.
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
 * The activity is its own button click listener and also the item-click and context-menu listener
 * handed to PlaylistAdapter in refreshPlaylistAdapter, so list taps end in onItemClick and long
 * presses in onItemContextMenu.
 */
public class Audio584665 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	/**
	 * Names the preferences file that holds the shuffle and repeat modes. getShuffleMode and
	 * getRepeatMode read it, and setShuffleMode and setRepeatMode write it. It is separate from
	 * the activity-private preferences that keep the list position.
	 */
	private static final String PREFS_NAME = "com.briritra.hanishakir.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity-private preferences written by savePlaybackState;
	 * refreshPlaylistAdapter reads the list position back to restore the scroll.
	 */
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_PLAYLIST_POSITION = "listIndex";
	private static final String SAVED_TRACK_INDEX = "currentTrack";

	private static final String EXTRA_TRACK_INDEX = "com.briritra.hanishakir.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.briritra.hanishakir.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.briritra.hanishakir.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.briritra.hanishakir.extra.AUTOPLAY";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.briritra.hanishakir.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.briritra.hanishakir.AudioCache.action.DOWNLOAD";

	/**
	 * Actions sent by the audio service over LocalBroadcastManager. onStart registers
	 * AudioServiceReceiver for all five, so a new action must be added to that filter as well as
	 * handled in onReceive.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.briritra.hanishakir.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.briritra.hanishakir.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.briritra.hanishakir.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.briritra.hanishakir.broadcast.ERROR";

	/**
	 * Replies from the playlist manager service, registered in onStart. Matching is by equals, so
	 * each string must equal the one the manager broadcasts exactly.
	 */
	private static final String PLAYLIST_LOADED =
			"com.briritra.hanishakir.Audio584665.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
			"com.briritra.hanishakir.Audio584665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED =
			"com.briritra.hanishakir.Audio584665.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED =
			"com.briritra.hanishakir.Audio584665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR =
			"com.briritra.hanishakir.Audio584665.PlaylistManager.broadcast.ERROR";

	private static final String RINGTONE_SET = "com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ERROR = "com.briritra.hanishakir.SetRingtoneService.ERROR";

	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each and onPrepareDialog
	 * fills it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * 24 × 3,600,000 = 86,400,000 ms, well inside int range; used as the maximum age passed to
	 * loadPlaylist.
	 */
	private static final int ONE_HOUR_MS = 3600000;
	private static final int ONE_DAY_MS = 24 * ONE_HOUR_MS;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It must stay
	 * distinct from the group ids 1 to 3, which are reused as permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * A group id marks the action of a context menu entry, while the entry's item id carries the
	 * track index. The ringtone, notification and alarm ids also serve as permission request
	 * codes, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY2 = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_REQUEST_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	private static boolean sFirstBuild = true;

	/**
	 * -1 means not yet resolved; onCreate fills it in from the app's label.
	 */
	int appNameId = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.NavigationChecker parentReachability = new AndromoActivity.NavigationChecker();

	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved with
	 * the instance state, and compared with the no_track string to decide when a title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Both hold -1 when no ringtone action is waiting. They carry the chosen sound type and track
	 * across the write-settings screen and the permission dialog. The dialogs' cancel paths and
	 * the permission result reset them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBinding turns true when bindService is called, and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in progress is also released.
	 */
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * One-shot track index taken from the launching intent, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first runs with both a list and a service
	 * present consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean ringtoneMenuEnabled = true;
	private boolean serviceBinding = false;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with the service's playback state. It returns true when any record
	 * changed, and onPostExecute then redraws the list. It reads activity fields from the worker
	 * thread and checks isCancelled between items, so a cancel in onStop stops it part way.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio584665 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// hasWifi holds the result of NetworkUtils.isStorageAvailable and hasMobile that
				// of isNetworkAvailable. When hasWifi is false no cached file counts as present,
				// so downloaded records are cleared below; when hasMobile is false, queued
				// downloads are not started.
				boolean hasWifi = NetworkUtils.isStorageAvailable();
				boolean hasMobile = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null) {
					// playback service already running
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, isCurrent is false and
					// AudioItem.empty() is used as the current item. The status block at the end
					// of the loop is then skipped for every item.
					AudioItem currentItem =
							(isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						// The item uri is the key for every cache service call.
						String locationKey = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.isTracked(locationKey)) {
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(locationKey);
							// downloaded marks a persistent copy. If its file is gone or the
							// storage check failed, the flag is cleared so the row no longer
							// claims an offline copy.
							if (cacheItem.downloaded) {
								boolean hasFile = (hasWifi &&
										activity.hasCachedFile(cacheItem.fileName));
								if (!hasFile) {
									// mark as not downloaded and no longer persistent
									activity.audioCacheService.setDownloaded(locationKey, false);
									changed = true;
								}
							} else {
								// not persistent
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A non-persistent record in DOWNLOADED state is promoted to
									// downloaded when its file exists and reset to NONE when it
									// does not; either way the row changed.
									boolean hasFile = (hasWifi &&
											activity.hasCachedFile(cacheItem.fileName));
									if (hasFile) {
										activity.audioCacheService.setDownloaded(locationKey, true);
									} else {
										activity.audioCacheService.setStatus(locationKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							// update status
							CacheItem.CacheState state = cacheItem.state;
							// The state comes from the cacheItem object fetched at the top of this
							// pass. A QUEUED download starts only when the network check passed
							// and the item is cacheable and not a live stream.
							if (hasMobile && state == CacheItem.CacheState.QUEUED) {
								// start the queued download
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.requestDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING record left from an earlier track or
								// another playlist is reset to STOPPED, so only the service's
								// current item keeps a playing marker.
								if (!isCurrent || !isCurrentItem) {
									// playing or streaming but either no longer current playlist
									// or has a different current item
									activity.audioCacheService.setStatus(locationKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// For the service's current item the status follows the service: STREAMING
						// or PLAYING while it plays, PAUSED while it is paused. A stopped service
						// leaves the record as it is.
						if (isCurrent && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(locationKey, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(locationKey, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(locationKey, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// playback service not running
					int count = activity.playlist.size();
					// Without a bound playback service only the file checks run; queued downloads
					// and playing markers are left untouched.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String locationKey = item.uri;
						if (activity.audioCacheService.isTracked(locationKey)) {
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(locationKey);
							if (cacheItem.downloaded) {
								// mark as not downloaded
								boolean hasFile = (hasWifi &&
										activity.hasCachedFile(cacheItem.fileName));
								if (!hasFile) {
									activity.audioCacheService.setDownloaded(locationKey, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasFile = (hasWifi &&
										activity.hasCachedFile(cacheItem.fileName));
								if (hasFile) {
									activity.audioCacheService.setDownloaded(locationKey, true);
								} else {
									activity.audioCacheService.setStatus(locationKey, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object o) {
			// doInBackground always returns a boxed boolean, so this cast holds. The redraw is
			// skipped when the task was cancelled or nothing changed.
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;

	// track info
	TrackInfoTask metadataTask;
	private View trackInfoView;
	/**
	 * Checked by isNewFailureUrl: a stream whose metadata fetch already failed skips a new fetch
	 * and shows the plain info at once. Saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;  // stream url whose track info could not be fetched
	/**
	 * Saved as a parcelable in onSaveInstanceState. When it is present on restore, onCreate passes
	 * a maximum age of 0 to loadPlaylist and onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingItem; // item that metadata is currently being fetched for
	/**
	 * showingTrackInfo and the trackInfo strings below are set by showTrackInfo, saved and
	 * restored across recreation, and read by onPrepareDialog to fill the info dialog;
	 * trackInfoScrollY is that dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private boolean autoPlayFirst;
	private boolean playlistExpandable;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only while needRefresh is true. startProgressPending remembers a spinner request made
	 * before the menu existed, and needRefresh decides whether the refresh entry is shown at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressPending;
	private boolean needRefresh;

	/**
	 * Asks the playlist manager service to load the saved JSON file, giving the largest acceptable
	 * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver, not as a return value.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.briritra.hanishakir.Audio584665.PlaylistManager.action.LOAD", null, this,
				Audio584665_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio584665_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
	 * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
	 * fields.
	 */
	void resetTrackInfo() {
		metadataTask = null;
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
	 * Can be reached from a fetch task's callback. The two request fields are cleared at once,
	 * while all dialog and view work is posted to uiHandler, which was created on the main thread
	 * along with the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first so it never stays on screen under the
					// info dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// TrackInfo2.empty() is compared by reference and means no server data, as
					// passed when the stream already failed once; then only the item's title and
					// description are shown.
					if (info != null && info != TrackInfo2.empty()) {
						String infoTitle = info.getSongTitle();
						final String newLine = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line; for
						// example "Radio" and "Song A" give "Radio", an empty line, then "Song A".
						if (infoTitle.length() > 0) {
							trackInfoTitle = item.title +
									newLine + newLine + infoTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 selects the offline text and any other value the
						// online text; listener counts and bitrate follow, each on its own line.
						shoutcast = getString(info.streamStatus == 0 ?
										R.string.metadata_status_offline :
										R.string.metadata_status_online) +
								newLine +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those rows for
					// stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog, because onPrepareDialog fills the view only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailureUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text for one item. With a title, any non-empty artist, album and year go in
	 * parentheses joined by commas: title "Song", artist "A", year "1999" and no album give "Song
	 * (A, 1999)". Stream items then get a space and their uri, so "Live" with uri "u" becomes
	 * "Live u". Without a title only the uri is used. The result always passes through the
	 * listening_to format, even when the text is empty.
	 */
	private String buildListeningToText(AudioItem item) {
		String text = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;

				boolean haveArtist =
						(artistText != null && artistText.length() > 0);
				boolean haveAlbum =
						(albumText != null && albumText.length() > 0);
				boolean haveYear =
						(yearText != null && yearText.length() > 0);
				text = titleText;
				if (haveArtist || haveAlbum || haveYear) {
					// "Title (Artist, Album, Year)"
					text += " (";
					if (haveArtist) {
						text += artistText;
						if (haveAlbum) {
							text += ", " + albumText;
						}
						if (haveYear) {
							text += ", " + yearText;
						}
					} else if (haveAlbum) {
						text += albumText;
						if (haveYear) {
							text += ", " + yearText;
						}
					} else {
						text += yearText;
					}
					text += ")";
				}

				if (item.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String urlText = item.uri;
				if (urlText != null && urlText.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Applies a shuffle mode to the activity's list, the service's copy, the indicator and the
	 * saved preferences, and shows a toast only for a non-empty message. Each switch to SHUFFLE
	 * reshuffles the activity's list again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// update the service if it hasn't cleared its copy of the playlist
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when the activity has no list or the copy
				// lacks the same items.
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// save for the next activity instance and the audio service
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// Saved by enum name. getShuffleMode reads it back with valueOf, so renaming a
				// ShuffleMode constant would make an already stored value throw
				// IllegalArgumentException.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast shows.
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service, the activity's list, the indicator and the
	 * preferences all get the new mode. The service is told even when it holds another playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// save for the next activity instance and the audio service
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. The cancel
	 * listener covers back presses and taps outside, which reach neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * First step when writing system settings is not yet allowed. It stores the pending action,
	 * then on OK opens the system write-settings screen for this package. onActivityResult picks
	 * up the return and continues with ensureStorageAndSetRingtone.
	 */
	private void requestWriteSettingsThenSetRingtone(final int resultCode,
			final int trackIndex) {
		pendingRequestCode = resultCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.briritra.hanishakir"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					// default sits before BUTTON_NEGATIVE, so any other button value also clears
					// the pending action.
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step. With storage permission already granted the sound is set at once; otherwise a
	 * rationale dialog or a direct permission request follows. The group id is used as the
	 * permission request code, so onRequestPermissionsResult knows which sound type to set when
	 * the answer comes.
	 */
	private void ensureStorageAndSetRingtone(int resultCode, final int trackIndex) {
		pendingRequestCode = resultCode;
		pendingTrackIndex = trackIndex;
		// check for storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (resultCode) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// clear the pending result
			pendingRequestCode = -1;
			// Cleared here only on the granted path; the other two paths keep the pending values
			// until the permission answer or a cancel arrives.
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestCode, which still equals resultCode from the top
							// of this method.
							ActivityCompat.requestPermissions(Audio584665.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};
			showConfirmDialog(getString(R.string.file_save_permission_request),
					listener, cancelListener);
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
		}
	}

	/**
	 * True when a service is bound and its playlist isSameAs this activity's list. The playback
	 * state is not checked, so a paused or stopped service on the same list also counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise the path the cache
	 * service gives for the name is checked on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the bound service while keeping the service's place in it. If the
	 * service has a list that neither matches the activity's list nor isSameAs newPlaylist, it
	 * returns and the service keeps its own. Otherwise the service's current index is reused when
	 * it still points at the service's current item, else that item is looked up in newPlaylist by
	 * identity, then by uri. With no service playlist the list is handed over without these steps.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index 3 no longer holds its current item with uri X.
					// If newPlaylist has X at index 5, index becomes 5, and it is applied only if
					// it is valid there.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The new list takes the service's playback state, so rows and controls show the
				// same state as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every place that gives the service a playlist also resets startIndex to 0. Keep
			// that pairing when adding new hand-over points.
			audioService.startIndex = 0;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps whatever icon is set and only tints it with the active color; every
			// other mode resets the icon and uses the inactive color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode with the repeat-one icon; OFF and ALL_TRACKS share
				// the plain icon and differ by tint.
				case ONE_TRACK:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET.equals(action)) {
				SET_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service. A new playlist object is collected with
	 * getCurrentPlaylist, which can return null, and then the current playlist is kept.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before the field is replaced. It is true when a service is bound and
				// holds either no playlist or one that isSameAs the old activity list, so a
				// service playing some other list is not handed this one here.
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)));
				// The modes come from the saved preferences and override whatever the loaded file
				// held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio584665_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already refers to the loaded list here, so syncPlaylistWithService
					// compares the service's list with the new one.
					syncPlaylistWithService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					// If the service is paused on this list, the elapsed time starts blinking
					// again, as in onServiceConnected.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
				return;
			}
			if (PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays;
				// that answer arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			// Same handover as PLAYLIST_LOADED, but without saving here, since the request from
			// expandPlaylist already sets SAVE_AFTER_EXPANDING, and without refreshing the
			// playback controls. It also stops the refresh spinner.
			if (PLAYLIST_EXPANDED.equals(action)) {
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio584665_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no action. For errors the status name must match a
			// PlaylistStatus constant, or valueOf throws; only ERROR_EXPANDING stops the spinner.
			if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
				final String statusName =
						intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from the playback service's broadcasts. Each broadcast is dropped
	 * unless the service holds this activity's list, so another playlist's playback never moves
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore state changes for the old playlist or other activity
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateText = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// on a null or unknown name.
				AudioService.PlaybackState newState =
						AudioService.PlaybackState.valueOf(stateText);
				switch (newState) {
					// Preparing shows the pause button and resets the bar and clock to zero before
					// the new track reports a position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						// reset progress bar and timer
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// seekBar is cleared in onStop, so it is looked up again before the reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTime();
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						break;
					// Paused shows the play button and starts blinking the elapsed time; Playing
					// and Preparing stop the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}
				// update UI elements
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// recyclerView is set in onCreate, which runs before onStart registers this
				// receiver. The redraw lets the rows show the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// update progress bar and timer
				if (seekBar != null) {
					// The position is in milliseconds, the same unit as the bar maximum set from
					// getDuration in refreshPlaybackUi.
					int position = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(getTimeText(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. When the service is stopped and the title
				// is not already that string, the title is blanked instead of showing stale text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				// An error broadcast shows its message in the title line; a missing message leaves
				// the title as it is.
				String message = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Below API 23 (M) writing system settings needs no user grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A null manager counts as telephony present, so the ringtone entry is still offered then.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has telephony; each
	 * failure shows its own toast. Notification and alarm sounds are allowed without telephony.
	 * The item, the playlist folder and the type then go to SetRingtoneService.
	 */
	private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLive()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						// only allow setting ringtone on phones
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	private TextView trackTitleView;

	/**
	 * Caches the title view lazily. playTrack and onStop clear the cache, so the next call looks
	 * the view up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks trackIndex as current on the activity's list and reads the item through the adapter,
	 * whose positions match playlist indices; with no item it returns. With a service reference it
	 * hands the list over, turns autoplay off and sends the play action with the index; without
	 * one nothing plays.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item == null) {
			// nothing to play
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then refreshes the controls; otherwise they are refreshed at
			// once.
			if (!serviceBound) {
				// bind to start the service
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this list to the service and starts at its current index, or 0 without a
		// list; the player type extra is always 0 here.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// play
				Intent intent =
						new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX,
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this list it moves to the previous track. Otherwise only the
			// activity's list moves its current index and the rows are redrawn; nothing starts
			// playing.
			if (isCurrentPlaylistPlaying()) {
				Intent intent =
						new Intent(audioService.getPrevAction(), null, this,
								audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent =
						new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// As with previous: unless the service holds this list, only the current index
				// advances and nothing plays.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode in the preferences
			// rather than the list's field.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// blinks the current time while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed time between visible and invisible. It is started while
		// paused and stopped by stopBlinkingTime and onDestroy.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void stopBlinkingTime() {
		// The timer is stopped only once the time view is known, and the view is forced visible so
		// a stop mid-blink does not leave it hidden.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getTimeText(int msecs) {
		return TimeFormatter.format(msecs);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();

	/**
	 * Looks the bar up on every call, since onStop clears it. When the service holds this list the
	 * bar is enabled and filled from the service; otherwise every control is reset to the stopped,
	 * no-track state and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the duration in milliseconds, so progress values and seek
					// positions share that unit.
					seekBar.setMax(audioService.getDuration());
					// set the current title
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// The service title replaces only a missing title or the no_track text, so
						// an error message shown by the receiver stays.
						setTrackTitle(audioService.getTrackTitle());
					}
					// progress position
					int position = audioService.getPosition();
					// -1 from getPosition means no position yet, and the clock then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						// set the current time
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						// set the current time
						setCurrentTimeText("0:00");
					}
					// set the total time
					int duration = audioService.getDuration();
					String totalTimeText = (duration != -1 ?
							TimeFormatter.format(duration) : "0:00");
					setTotalTimeText(totalTimeText);
					// While playing, progressUpdater is posted after 1000 ms and then keeps
					// reposting itself.
					if (audioService.isPlaying()) {
						// start updating the ui
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only while the service holds this list;
						// setProgress calls made in code arrive with fromUser false and are
						// ignored.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(getTimeText(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// initialize the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// initialize the play/pause buttons
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves the bar and clock to the service position once a second and reposts itself only while
	 * the service plays, so pausing or stopping ends the chain; a bar cleared by onStop also ends
	 * it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(getTimeText(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Exactly one of the two buttons is visible; pause shows only when the caller says playing and
	 * the service also holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// only show the appropriate button for the current playlist
		isPlaying = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Reads the saved mode with OFF as the default. valueOf either returns a constant or throws,
	 * so the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// check the preferences first, fall back to current playlist or service
		SharedPreferences sp = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (sp != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					sp.getString(PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// check the preferences first, fall back to current playlist or service
		SharedPreferences sp = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					sp.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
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


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584665_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0), the list's playback state name and its
	 * current index in the activity-private preferences. Nothing is saved before the layout
	 * manager exists. Called from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		int position = 0;

		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			// save the current position in the list, current playlist state and current track
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(SAVED_PLAYLIST_POSITION, position);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created and reused, so quick toggles replace its text instead of
			// queueing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewFailureUrl(String url) {
		// True for any non-null url other than the last failed one, so every url counts as new
		// while none has failed yet.
		return url != null && !url.equals(lastFailedUrl);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	private int toolbarColor;
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * A text color of 0xffffffff, as passed by onCreate, makes the active color come from the
	 * toolbar theme's primary color; any other value is used as it is. The inactive color is the
	 * theme's secondary color, with the active color passed as its fallback, and the controls are
	 * then tinted with both.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == 0xffffffff) {
			// get active icon color from toolbar_theme
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
			}
		} else {
			activeIconColor = textColor;
		}
		inactiveIconColor = activeIconColor;
		// check toolbar theme for inactive icon color
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId),
					activeIconColor);
		}
		// update icons with color filters
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeIconColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeIconColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeIconColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background color of -1 leaves the controls' background unchanged.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int displayRotation = -1;

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved row. The autoplay requests below need both a list and a service.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this,  playlist, R.layout.audio_list_row_audio584665));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// restore the saved list position
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listPosition = sharedPreferences.getInt(SAVED_PLAYLIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Requested tracks play only when the service is stopped, or paused on another list.
			// The one-shot request is dropped either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayFirst = false;
		} else if (autoPlayFirst) {
			boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, because
	 * they live in the inflated layout, and saved state is read before the playlist is requested,
	 * so the maximum age can depend on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean shouldShowTrackInfo = false;

		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio584665_activity_title);

		// finish inflating music controls
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id it has in the music_controls layout.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler view; it is used without null checks from here on.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// set up the app name's id
		if (appNameId == -1) {
			appNameId = ActivityUtils.getAppNameId(this);
		}

		Intent intent = getIntent();
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still pending at save time is resumed by onPrepareDialog when the dialog is
			// restored.
			shouldShowTrackInfo = (pendingItem != null);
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
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The autoplay index is read only on a fresh launch, so recreation after a rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable list is loaded from its saved file and any other
		// list is built at once from the resource arrays. While the manager is busy its broadcast
		// will deliver the list, so only the expandable flag and the spinner are set.
		if (!Audio584665_PlaylistManager.isLoadingOrExpanding(this)) {
			// check if expandable playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio584665_track_types, R.array.Audio584665_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A maximum age of 0 is passed when track info was showing or being fetched, and
				// ONE_DAY_MS otherwise.
				loadPlaylist(shouldShowTrackInfo || showingTrackInfo ? 0 : ONE_DAY_MS);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// name and id are kept identical to the values in expandPlaylist.
				builder.name = "Audio584665/playlist_1023639_845013_584665";
				Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
						R.array.Audio584665_track_files, R.array.Audio584665_track_titles,
						R.array.Audio584665_track_descriptions, R.array.Audio584665_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On recreation the flag comes from the saved state instead.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio584665_track_types, R.array.Audio584665_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio584665_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// cache the starting rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// The white value makes applyToolbarTheme use the toolbar theme's colors until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(0xffffffff);
	}

	@Override
	protected void onDestroy() {
		// The fetch task is cancelled so its callback does not reach a destroyed activity, and
		// blinking stops so no more ticks run.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTask.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds with the START action unless a bind is already under way, and registers each of the
	 * three receivers only if onStop cleared it. refreshPlaybackUi runs before the connection
	 * arrives, and onServiceConnected refreshes again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// register the audio service state receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// register the set ringtone service state receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// register the playlist manager state receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * The list is handed to the manager through its static slot before the service starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.briritra.hanishakir.Audio584665.PlaylistManager.action.SAVE", null, this,
				Audio584665_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio584665_playlist.json");
		Audio584665_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On connect the service reference is taken from the binder and the controls are refreshed. If
	 * the service holds a non-empty list that isSameAs this one, the activity adopts the service's
	 * object so both share one current index and state; if it holds none or an empty one, it gets
	 * this list; a different list is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// make sure both refer to the same object
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// service has no playlist, give it this one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// One-shot autoplay from the launching intent. Here it plays whatever the service
				// state; in refreshPlaylistAdapter it only plays when the service is stopped, or
				// paused on another list.
				if (autoPlayTrack >= 0) {
					// one time autoplay track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// one time autoplay first track
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// update the UI indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy or the
			// next connection.
			serviceBound = false;
		}
	};

	private AudioCacheApi audioCacheApi;
	private boolean cacheServiceBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is selected before this activity's own cache file is merged
			// into it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio584665_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheApi = null;
		}
	};
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache pass, unbinds, unregisters the three receivers and forgets cached views, so onStart
	 * and the view lookups begin fresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio584665_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// unbind from the player service
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// unregister the audio service state receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// unregister the set ringtone receiver
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// unregister the playlist manager state receiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll and playback state each time the activity leaves the foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes are the context menu group ids passed by ensureStorageAndSetRingtone. An empty
	 * result array means the request was cancelled, and nothing is set. The pending fields are
	 * cleared afterwards on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// The result code from the settings screen is not used; write permission is asked
			// again, and only a grant with a complete pending action goes on to the storage check.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending fetch item is saved only when non-null, and the dialog scroll is read from
		// the live view only while the info dialog is showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action always sits on the app bar. The refresh entry exists only for lists
		// that need refreshing, and a spinner requested earlier starts now that the item exists.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			// only save reference when needed, and clear it if not
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries leave handled false, so after setting the mode they still go to the
		// superclass, whose answer is returned.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls only to a valid current index; otherwise a toast says there is none.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(Audio584665.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the refresh, so refreshPlaylistAdapter can
				// restore it when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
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
				String titleText = "";
				// The title comes, in order of priority, from the service's current title when it
				// has a track, plus the uri for a stream; then from the activity list's current
				// item; then from the app name.
				if (audioService != null && audioService.hasTrack()) {
					// service is active
					String serviceTitleText = audioService.getTrackTitle();
					// The no_track string is never shared as a title.
					if (serviceTitleText != null && serviceTitleText.length() > 0 &&
							!serviceTitleText.equals(getString(R.string.no_track))) {
						titleText = getString(R.string.listening_to, serviceTitleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (titleText.length() > 0) {
							titleText += " ";
						}
						titleText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					titleText = buildListeningToText(playlist.getCurrentItem());
				}
				if (titleText.length() == 0) {
					// still no title, last resort
					titleText = getString(R.string.listening_to,
							ActivityUtils.getAppName(this, appNameId));
				}
				// share the title and url with other apps
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update the shuffle mode sub menu and repeat mode sub menu
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		// Checks the radio entries that match the saved modes each time the menu opens.
		if (shuffleMode != null) {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeItem = shuffleMenu.findItem(
						mode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatMenu = repeatMode.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				// Any mode not listed falls to OFF through the default label placed before it.
				switch (mode) {
					default:
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry encodes the track index as its item id and the action as its group id, and
	 * onContextItemSelected decodes both. Track info needs a non-null item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; an id of -1 goes straight to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			// Each sound type goes through the write-settings step first when needed, then the
			// storage permission step.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStorageAndSetRingtone(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsThenSetRingtone(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStorageAndSetRingtone(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSetRingtone(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
								trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStorageAndSetRingtone(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSetRingtone(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							// The result comes from the listening_to format even when the item has
							// neither title nor uri.
							String titleText = buildListeningToText(shareItem);
							if (titleText.length() == 0) {
								titleText =
										getString(R.string.listening_to,
												ActivityUtils.getAppName(this, appNameId));
							}
							// share the title and url with other apps
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null) {
						infoItem.type.isLive();
						// The item is parked and the progress dialog shown; onPrepareDialog for
						// that dialog starts the actual fetch.
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_REQUEST_DOWNLOAD: {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null && infoItem.isCacheable() && !infoItem.type.isLive()) {
						// With the cache service bound the request goes to it directly; otherwise
						// an intent starts the service with autoplay off.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(infoItem.uri);
						} else {
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
									null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, infoItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Downloads the item and prepares a play intent the cache service can fire once the
			// file is cached. Two separate ids from IdGenerator keep both PendingIntents from
			// being merged with earlier ones that share a request code and an equal intent.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null && infoItem.isCacheable() && !infoItem.type.isLive()) {
						// generate request code
						int requestCode = IdGenerator.next();
						// This local copy shadows the field for the rest of the block.
						final Playlist playlist = this.playlist;
						String title = infoItem.title;

						// create intent to play current track once the file has been cached
						Intent playIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX",
								Audio584665_PlaylistManager.getPrefix());

						// title is used for the notification text
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);
						}

						// Besides the index, the play intent carries the playlist id, the manager
						// prefix and a PendingIntent that loads this list's saved file.
						Intent loadPlaylistIntent =
								Audio584665_PlaylistManager.createLoadIntent(this,
										"Audio584665_playlist.json");
						PendingIntent playlistIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
								playlistIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);

						// A null PendingIntent ends the action with an error toast before any
						// download starts.
						if (playPendingIntent == null) {
							// failed to create intent
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// start downloading
						if (audioCacheService != null) {
							audioCacheService.download(infoItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									ACTION_CACHE_DOWNLOAD,
									null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, infoItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(
									"com.briritra.hanishakir.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY2:
			{
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null) {
						// cancel
						audioCacheService.cancelDownload(infoItem.uri);
					}
				}
				break;
			}
			// Pause and stop act only on the service's current track of this list; any other row
			// is ignored.
			case CONTEXT_MENU_GROUP_PAUSE:
			case CONTEXT_MENU_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist =
							playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(trackIndex);
					if (isCurrentPlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(item.getGroupId() == CONTEXT_MENU_GROUP_STOP ?
										audioService.getStopAction() :
										audioService.getPauseAction(),
										null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_RESET: {
				boolean updateProgress = false;
				if (audioService != null && playlist != null) {
					// For the service's current track the playback position is also set back to 0;
					// for any other track only the cache's stored progress is reset. The rows are
					// redrawn when something changed.
					boolean isCurrentPlaylist =
							playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(trackIndex);
					if (isCurrentPlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						updateProgress = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						updateProgress = true;
					}
					if (updateProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null) {
						// delete cache
						if (audioCacheService != null) {
							// Deletes the cached file directly when the cache service is bound,
							// otherwise through a DELETE intent.
							audioCacheService.deleteFile(infoItem.uri);
						} else {
							Intent intent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE",
									null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, infoItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
		}
		return true;
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered, and onCreateOptionsMenu starts the
		// spinner once the menu exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Always clears the pending request, even when no menu item exists.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * An empty playlist with the same name and id is handed over. The manager fills it from
	 * the resource arrays, saves it, and replies PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.briritra.hanishakir.Audio584665.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio584665_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio584665/playlist_1023639_845013_584665";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// Handed over through the manager's static slot before the service starts; the intent
		// itself carries only resource ids and the file name.
		Audio584665_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio584665_track_files);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio584665_track_titles);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio584665_track_descriptions);
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio584665_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio584665_playlist.json");
		intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return. An EXPANDED status runs the expansion
		// again; a SAVED status reloads the file with ONE_DAY_MS as the maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio584665_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// track info
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        default:
        	return super.onCreateDialog(id);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog builds it fresh.
        case DIALOG_GETTING_TRACK_INFO:
        {
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
        	return progressDialog;
        }
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
 
            return new AlertDialog.Builder(this)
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
				   }).create();
        }
        }
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        default:
            return;
        case DIALOG_TRACK_INFO:
			// Each row's heading, divider and text are shown for a non-empty field and hidden
			// otherwise; the title falls back to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				// update title
				TextView titleText =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title)));
				}
				// artist
				View titleRowText = trackInfoView.findViewById(R.id.artist_heading);
				View titleRowDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView detailText =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (titleRowText != null) {
						titleRowText.setVisibility(View.VISIBLE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoArtist);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					// no text, hide the row
					if (titleRowText != null) {
						titleRowText.setVisibility(View.GONE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				// album
				titleRowText = trackInfoView.findViewById(R.id.album_heading);
				titleRowDivider = trackInfoView.findViewById(R.id.album_line);
				detailText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (titleRowText != null) {
						titleRowText.setVisibility(View.VISIBLE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoAlbum);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					// no text, hide the row
					if (titleRowText != null) {
						titleRowText.setVisibility(View.GONE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				// year
				titleRowText = trackInfoView.findViewById(R.id.year_heading);
				titleRowDivider = trackInfoView.findViewById(R.id.year_line);
				detailText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (titleRowText != null) {
						titleRowText.setVisibility(View.VISIBLE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoYear);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					// no text, hide the row
					if (titleRowText != null) {
						titleRowText.setVisibility(View.GONE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				// shoutcast
				titleRowText = trackInfoView.findViewById(R.id.shoutcast_heading);
				titleRowDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				detailText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (titleRowText != null) {
						titleRowText.setVisibility(View.VISIBLE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoShoutcast);
						detailText.setVisibility(View.VISIBLE);
					}
				} else {
					// no text, hide the row
					if (titleRowText != null) {
						titleRowText.setVisibility(View.GONE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
				// description
				titleRowText = trackInfoView.findViewById(R.id.description_heading);
				titleRowDivider = trackInfoView.findViewById(R.id.description_line);
				detailText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (titleRowText != null) {
						titleRowText.setVisibility(View.VISIBLE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.VISIBLE);
					}
					if (detailText != null) {
						detailText.setText(trackInfoDescription);
						detailText.setVisibility(View.VISIBLE);

						final ScrollView scroll = ((ScrollView)(trackInfoView.findViewById(R.id.scrollview)));
						if (scroll != null)
						{
							// Posted so the saved offset is applied after the new text is laid
							// out; trackInfoScrollY is read when the runnable runs.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0,trackInfoScrollY);
								}
							});

						}
					}
				} else {
					// no text, hide the row
					if (titleRowText != null) {
						titleRowText.setVisibility(View.GONE);
					}
					if (titleRowDivider != null) {
						titleRowDivider.setVisibility(View.GONE);
					}
					if (detailText != null) {
						detailText.setVisibility(View.GONE);
					}
				}
			}
			break;
        case DIALOG_GETTING_TRACK_INFO:
        {
        	// Starts the fetch for the parked item. A live stream gets a metadata fetch unless its
        	// url already failed, an asset file is read through a file descriptor, and any other
        	// item is read over HTTP; each task reports back through the callback built here.
        	final AudioItem item = pendingItem;
			// With no parked item nothing is fetched and a runnable is posted instead.
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Audio584665$19(this));
				}
			} else if (item.type.isLive()) {
				// streaming url
				if (isNewFailureUrl(item.uri)) {
					pendingItem = item;
					MetadataFetchTask.ProgressListener streamCallback = new Audio584665$16(this, item);
					MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
					this.metadataTask = streamTask;
					streamTask.execute(item.uri);
				} else {
					// fetching the info for this url already failed
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else {
				pendingItem = item;
				TrackInfoListener fileCallback = new Audio584665$17(this, item);
				if (item.isAsset()) {
					// local file
					AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
					this.metadataTask = assetTask;

					// fetch the metadata in a background thread
					try {
						String filePath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty folder is prefixed, so folder "music" and uri "a.mp3" open
						// "music/a.mp3" from the assets.
						if (folder != null && !"".equals(folder)) {
							filePath = folder + "/" + filePath;
						}
						assetTask.execute(getAssets().openFd(filePath));
					} catch (IOException e) {
						e.printStackTrace();
						// On failure both fields are cleared before the runnable is posted, so a
						// new request can start.
						this.metadataTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio584665$18(this, item));
						}
					}
				} else {
					HttpTrackInfoTask urlTask = new HttpTrackInfoTask(fileCallback);
					this.metadataTask = urlTask;
					urlTask.execute(item.uri);
				}
			}
			break;
        }
        }
	}

}
