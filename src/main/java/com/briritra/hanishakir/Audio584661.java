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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so a tap on a row reaches onItemClick and a long press reaches
 * onItemContextMenu with the row position.
 */
public class Audio584661 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it to build a fallback text when no track description is available.
     */
    int appNameId = -1;
    private static boolean enabledFlag = true;
    /**
     * Set by cacheServiceConnection; while cacheService is null, the cache-related menu actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker activityHelper = new AndromoActivity.NavigationChecker();
    /**
     * Pending set-as-sound request: code 1 is ringtone, 2 notification, 3 alarm, -1 none. It
     * survives the round trip through the system settings screen and the permission dialog, and
     * every exit path of that flow resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track the pending request applies to, -1 when there is none; read
     * back in onActivityResult and onRequestPermissionsResult.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the same toast
     * object.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and both time labels, and for
     * shuffle or repeat when they are on; applyToolbarColors replaces this starting value with a
     * swatch or theme colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off; derived in applyToolbarColors
     * from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView, saved across recreation and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Track-info texts shown in dialog 2. Each one that is null or empty hides its heading,
     * divider and text in onPrepareDialog, and all of them are saved and restored through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null value on
     * restore makes onCreate force a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the track-info dialog; cancelled when progress dialog 3 is cancelled
     * and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a track URI by isNewHtml, which decides whether a live stream's metadata
     * gets fetched again; volatile so a write made on one thread is seen by reads on others.
     */
    volatile String lastHtml;

    /**
     * True from onServiceConnected until onStop or a disconnect; together with serviceBinding it
     * keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so a bind that has not yet
     * connected is still unbound in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Service instance taken from the binder on connection; every use checks it for null because
     * it is only set once the connection arrives and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Receiver fields are non-null exactly while registered with broadcastManager; onStart creates
     * and registers them and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Switches that decide which context-menu entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its own icon, otherwise it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Phase of the paused-time blink, flipped by each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation, which happens on the main thread for an activity, so
     * posted runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Whether the track list must be expanded by the playlist manager rather than built directly;
     * it selects the load path in onCreate, the reload in onRestart and the save in onStop, and it
     * is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are available; consumed by
     * onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null before the menu exists or when the playlist is not
     * expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it later; saved under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists get one.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by its OK button or by cancelling it, and
     * saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. It can become the very instance the service holds
     * (onServiceConnected) and is replaced wholesale when the playlist manager broadcasts a load
     * or expansion.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;

    /**
     * Re-looked-up by refreshPlaybackUi and nulled in onStop, so a view from a previous start is
     * never reused.
     */
    private SeekBar seekBar;

    /**
     * These views are found lazily on first use by their setters.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Last text passed to setTrackTitle; the code compares it with the no_track string to decide
     * whether it may overwrite the title, and it is saved across recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Callback for the AudioService binding; it publishes the service, syncs playlists and runs
     * any pending auto-play once the connection arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder bindService) {
            // The binder exposes the service through serviceReference, whose get() can return
            // null, which is why later code still checks audioService.
            ServiceBinder binder = (ServiceBinder) bindService;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // onStart already refreshed the UI before audioService existed, so the controls are
            // refreshed again now that the service is known.
            refreshPlaybackUi();
            isProgressDebugEnabled();
            // A paused track from this playlist shows its time blinking, just as the Paused
            // broadcast does.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service has no playlist or an empty one, it takes this screen's playlist with
            // auto-play off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                    isAutoStartEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isAutoStartEnabled();

                // An index from the launching intent takes priority over a general pending
                // request; both are cleared so the play happens only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators come from the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callback for an AudioCacheService binding; it publishes the cache service and prepares its
     * data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder bindService) {
            ServiceBinder binder = (ServiceBinder) bindService;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Runs on every connection: it selects audio_cache.dat, then calls mergeAndDeleteFile
            // with this activity's own cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio584661_cache.dat");
            isAutoStartEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheApi is dropped along with the flag; cacheService itself keeps its last
            // reference.
            cacheBound = false;
            audioCacheApi = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Ticks alternate the current-time label between visible and invisible while a track is
     * paused; resetBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The phase flips after it is applied, so a tick with blinkVisible false hides the
                // label and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Screen rotation captured in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track to start when this launch came with an AutoPlayTrack extra, -1 otherwise;
     * refreshAdapter or onServiceConnected consumes it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Progress ticker: updates the seek bar and time label from the service position and reposts
     * itself every 1000 ms only while the service reports playing, so it stops by itself on pause
     * or stop and refreshPlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no position is known; the bar then gets -1, which ProgressBar clamps to
                // its minimum, and the label is reset to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else  {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
                return;
            }
            isProgressDebugEnabled();
        }
    };

    /**
     * Constant flags with no side effects; calls to them elsewhere change no state.
     */
    private static boolean isProgressDebugEnabled() {
        return false;
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static boolean isRefreshDebugEnabled() {
        return true;
    }

    private static boolean isNowPlayingDebugEnabled() {
        return true;
    }

    /**
     * Builds the share text for a track: the title with whichever of artist, album and year exist
     * in parentheses, then the URI for streams. Example: title Song, artist A, no album, year 1999
     * gives "Song (A, 1999)". Without a title the URI alone is used, and either result is passed
     * through the listening_to format string, so even an empty result is still formatted.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas appear only between parts that are present, so no leading or doubled
                // separator is produced for a missing artist or album.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                result = title;

                // Streams get their URI appended after a space, since the title alone does not
                // tell the recipient where to listen.
                if (item.isStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                // An untitled item falls back to its URI; if the URI is empty too, result stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second stage of the set-as-sound flow. It stores the request so asynchronous callbacks can
     * finish it, asks for WRITE_EXTERNAL_STORAGE if needed (with an explanation dialog first when
     * the system says a rationale should be shown), and calls setRingtoneOrSound directly once the
     * permission is already granted.
     */
    private void requestStoragePermissionAndSet(int code, int index) {
        permissionRequestCode = code;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored field rather than the parameter; both
                                        // hold the same code here because the field was set on
                                        // entry.
                                        ActivityCompat.requestPermissions(Audio584661.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK abandons the pending request so
                                        // a later permission result cannot act on it.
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
                        });

            } else {
                // No rationale needed: the system dialog is shown directly and
                // onRequestPermissionsResult continues with the stored track index.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Code 1 maps to ringtone, 2 to notification, 3 to alarm; any other code sets nothing,
            // and the pending state is cleared either way.
            switch (code) {
                case 1: setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; callers pass 0 when a fresh load is needed and 86,400,000 (24 hours)
     * otherwise. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        // Start playlist load
        Intent intent = new Intent(
                "com.briritra.hanishakir.Audio584661.PlaylistManager.action.LOAD",
                null,
                this,
                Audio584661_PlaylistManager.class);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584661_playlist.json");
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title becomes the item title,
     * a blank line and the current song, e.g. "Radio" plus song "Tune" gives "Radio\n\nTune" where
     * the line separator is "\n", and the stream section lists status, listeners, peak, maximum
     * and bitrate. Null metadata, or the very TrackInfo2.empty() instance, leaves only the title
     * and an empty stream section.
     */
    private void fillStreamInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            // When the song title is empty the item title is used alone, without the blank-line
            // separator.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values from a previously shown track do not linger
        // in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
     * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
     * fields.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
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
     * Called by the fetch callbacks with the result. The UI work is posted to the main-thread
     * handler so it also runs correctly when the caller is on another thread; the progress dialog
     * is removed and the info dialog shown with a fresh scroll position.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) builds a
                    // new progress dialog with a new cancel listener.
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode sets the shuffle drawable with the inactive tint; shuffle mode keeps the
     * current drawable and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere: the local playlist, the service's playlist, the
     * indicator, the stored preference, and an optional toast. A null or empty message shows no
     * toast, which the options-menu paths rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to shuffle reorders immediately; switching back to sequential only
                // changes the mode flag here.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameItems finds it differs from
                // the local one, so a shared or equivalent playlist is not shuffled a second time
                // into a different order.
                if (playlist == null || !servicePlaylist.hasSameItems(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name under PLAYLIST_MODE in the shared file, and read back by
                // getShuffleMode through valueOf; commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }

            // Applied after the switch, so this is the tint that remains on the indicator.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode in order: service, local playlist, indicator, stored preference under
     * REPEAT_MODE, then an optional toast when the message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press or outside-tap dismissal, which neither button handles.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the service is playing and its
     * playlist is this screen's, so another screen's playback leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is available, the name is non-empty and the file exists at
     * the path the service gives; it touches the file system and is called from the background
     * sync task.
     */
    private boolean isCachedFile(String fileName) {
        return
                cacheService != null &&
                        fileName != null &&
                        fileName.length() > 0 &&
                        new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastHtml; a null URL is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * First stage of the set-as-sound flow on devices that need WRITE_SETTINGS. It stores the
     * request, asks the user, and on OK opens the system's manage-write-settings screen for this
     * package with request code 50, which onActivityResult picks up to continue.
     */
    private void requestWriteSettingsAndSet(int code, int index) {
        permissionRequestCode = code;
        permissionTrackIndex = index;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;

                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.briritra.hanishakir"));
                                startActivityForResult(intent, 50);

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
                });
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping its place. If
     * the service has no playlist, or its playlist matches the local one, it is simply replaced
     * with the service's playback state copied over. If it does not match and is not
     * isSameAs-equivalent either, the service keeps its own list. For an equivalent list, the
     * current position is carried over to the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Callers set the playlist field to newPlaylist just before calling, so this
                // compares the service's playlist with the new one.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only when the item at that cursor is the one
                    // actually playing; otherwise the playing item is searched in the new list,
                    // first by identity and then by URI, and -1 is used when nothing is playing.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list's size leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps play, pause and stop displays right for the new
                // instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; a reused toast has its text replaced before being shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Recolours the playback controls from a toolbar swatch colour; -1 means no swatch, in which
     * case the primary colour of the toolbar theme is used, and if that theme attribute is missing
     * activeColor keeps its previous value. inactiveColor is then derived as the theme's secondary
     * colour for activeColor.
     */
    private void applyToolbarColors(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchRgb = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeContext(this, themeId));
                activeColor = swatchRgb;
            }
        }
        else {
            activeColor = swatchRgb;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeContext(this, themeId),
                    activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }

        ImageView previous = (ImageView)findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Validates in order that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones, the device has telephony; the first
     * failure shows a long toast and returns. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int i, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still allowed on devices without telephony.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track: moves the local cursor, takes the item from the adapter, hands the playlist
     * to the service with auto-play off and sends the play intent with the index. Nothing is sent
     * when the adapter returns no item or audioService is null. If the service is not bound yet,
     * the same intent is used to bind and the UI refresh is left to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-play is turned off because the explicit play intent below chooses the track.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi treat the title as unset and take
            // the new track title from the service.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types used by the set-as-sound flow and throws
     * IllegalArgumentException for anything else.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * and restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. An empty playlist carrying the name, id and current modes is published through
     * setCurrentPlaylist for the manager, the refresh spinner starts, and the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.briritra.hanishakir.Audio584661.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio584661_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio584661/playlist_1023639_845013_584661";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist playlist = builder.build();
        // This static hand-off has to happen before startService so the manager finds the playlist
        // when it handles the intent.
        Audio584661_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584661_track_files);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584661_track_titles);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584661_track_descriptions);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584661_track_types);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584661_playlist.json");
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the saved scroll
     * position, then handles pending auto-play. It returns at once if the recycler view is
     * missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio584661));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in this activity's private preferences (getPreferences), not in the
        // shared file used by getPrefs; savePlaylistState writes it.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }

        // Auto-play only starts when the service is stopped, or paused on a different playlist, so
        // it never interrupts something playing or resumes this playlist from the wrong track. The
        // launch index is consumed even if nothing was started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With neither an index nor a pending request there is nothing to consume, so
                // autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared file used by getShuffleMode, getRepeatMode and the setters; it is separate from the
     * activity-private preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.briritra.hanishakir.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException for a name that matches no constant, so only constant names may be
     * stored. The fallbacks to the playlist, then the service, then OFF apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
     * valueOf rule for stored names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when none is fully visible, plus
     * the playlist's state name and current index; it needs the layout manager and does nothing
     * without it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's playlist, whether or not audio is
     * actually playing; the controls and broadcast handling use it to tell apart playback started
     * by another screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings permission exists only from API 23 (M); earlier versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE is refused ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress action view on the refresh item when the menu exists; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears both the action view and the deferred flag, so a spinner requested before the menu
     * existed is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshInProgress = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays this screen's
     * playlist, the bar is enabled, its maximum set to the duration, the position, total time and
     * title filled in, and the ticker started if playing. Otherwise everything resets to 0:00,
     * no_track and a disabled bar. The seek bar is looked up again each time because onStop drops
     * it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a missing view, a missing status or the placeholder text is replaced,
                    // so a now-playing text that arrived by broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeText = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags are acted on; they seek the service only when it plays this
                // playlist, while the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(i);
                            }

                            setCurrentTimeText(TimeFormatter.format(i));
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
                resetBlink();

                // Rows are redrawn so they stop showing a playing state from before.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write
     * Audio584661_playlist.json; PLAYLIST_SAVED or ERROR reports the outcome.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.briritra.hanishakir.Audio584661.PlaylistManager.action.SAVE",
                null,
                this,
                Audio584661_PlaylistManager.class);

        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584661_playlist.json");

        Audio584661_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Requires both the timer and the label; the label is made visible so a stopped blink never
     * leaves it hidden.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info) and the item id carries the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584661_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is still pending, the flow continues to the storage-permission stage with the
     * stored code and index; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; the play, pause and stop actions need a service
     * and do nothing without one.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The play intent starts at the playlist's current index, or 0 when there
                        // is no playlist.
                        intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // When the service plays this playlist, previous is sent to the service; otherwise
                // only the local cursor moves back and the rows redraw, without starting playback.
                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Mirrors previous: the service advances if it plays this playlist, else the local
                // cursor advances with reason MANUAL.
                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles between sequential and shuffle based on the stored mode, with a toast
                // saying which is now active.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                case R.id.indicator_repeat: {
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

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles context-menu actions by group id, with the row position as item id; an item id of -1
     * or an unknown group goes to the superclass. Cases that only break out of the switch still
     * return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case Menu.NONE + 1:
                    // Set-as-ringtone runs the write-settings stage first when needed, otherwise
                    // goes straight to the storage-permission stage; groups 2 and 3 do the same
                    // for notification and alarm.
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSet(1, id);
                        } else {
                            requestStoragePermissionAndSet(1, id);
                        }
                        return true;
                    }
                    break;

                case Menu.NONE + 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSet(2, id);
                        } else {
                            requestStoragePermissionAndSet(2, id);
                        }
                        return true;
                    }
                    break;

                case Menu.NONE + 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSet(3, id);
                        } else {
                            requestStoragePermissionAndSet(3, id);
                        }
                        return true;
                    }
                    break;

                case Menu.NONE + 4:
                    if (shareMenuEnabled) {
                        Intent sendTrackToFriendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // describeTrack always wraps its result in listening_to, and the
                                // app-name text is used when the built text is empty.
                                String listeningTo = describeTrack(audioItem);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(
                                            R.string.listening_to,
                                            ActivityUtils.getAppName(this, appNameId));
                                }

                                sendTrackToFriendIntent = new Intent(Intent.ACTION_SEND);
                                sendTrackToFriendIntent.setType("text/plain");
                                sendTrackToFriendIntent.putExtra(
                                        Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendTrackToFriendIntent != null) {
                            startActivity(sendTrackToFriendIntent);
                            return true;
                        }
                    }
                    break;

                // Track info: the item is recorded before showDialog(3) because onPrepareDialog
                // for the progress dialog reads pendingTrackItem to start the fetch.
                case Menu.NONE + 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download-then-play for a cacheable, non-live track. A PendingIntent for a PLAY
                // action carrying the index, playlist id, manager prefix, optional title and a
                // nested load PendingIntent is handed to the cache service, which can fire it
                // after the download.
                case Menu.NONE + 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras are treated as the
                            // same one.
                            int requestCode = IdGenerator.next();
                            String uri = audioItem.uri;
                            String title = audioItem.title;

                            // Set up the intent for the AudioService
                            Intent playIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX", Audio584661_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);
                            }

                            // Set up the playlist load intent, make it a Service
                            Intent loadActivity = Audio584661_PlaylistManager.createLoadIntent(this, "Audio584661_playlist.json");
                            playIntent.putExtra(
                                    "com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadActivity,
                                            0));

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                            0);

                            if (playPendingIntent != null) {
                                // With a connected cache service the download is requested
                                // directly; otherwise a DOWNLOAD intent carrying the URI,
                                // auto-play flag and play PendingIntent starts AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(uri, false, true, playPendingIntent);
                                } else {
                                    // Set up the intent for the AudioCacheService
                                    Intent downloadIntent = new Intent(
                                            "com.briritra.hanishakir.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                // Download only, with auto-play off; live and non-cacheable items are skipped.
                case Menu.NONE + 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.briritra.hanishakir.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                // Cancelling needs a connected cache service; without one nothing happens, but the
                // item still counts as handled.
                case Menu.NONE + 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }
                    return true;

                // Both groups start playback of the chosen row.
                case Menu.NONE + 14:
                case Menu.NONE + 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; any other row falls through and reports handled without doing
                // anything.
                case Menu.NONE + 16:
                    // Menu.NONE + 16 is "Pause" only if this is the current playlist
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case Menu.NONE + 17:
                    // Menu.NONE + 17 is "Stop" only if this is the current playlist
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Restart from the beginning: the current row in the service's playlist is sought
                // to 0 and its cached progress cleared; any other row only has its cached progress
                // reset, which needs the cache service. Rows redraw whenever something changed.
                case Menu.NONE + 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;

                            // Don't autostart
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            needUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;

                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not connected.
                case Menu.NONE + 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.briritra.hanishakir.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", audioItem.uri);

                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order: toolbar, music-controls stub, button listeners, list, restored dialog and
     * refresh state, launch auto-play index, then the playlist source, volume stream, ad, display
     * rotation and colours. The list must exist before the playlist code runs because
     * refreshAdapter needs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584661_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id given in its own layout file instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ActivityUtils.getAppNameId(this);
        }

        // A fetch pending at recreation forces a fresh playlist load.
        boolean needRefreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            needRefreshPlaylist = pendingTrackItem != null;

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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play index is only read on a fresh launch, so recreation after rotation
            // does not start the track again.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file (forced when
        // info was pending or showing, else accepted up to 24 hours old), while a plain one is
        // built straight from the resource arrays and shown at once.
        if (!Audio584661_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio584661_track_types,
                    R.array.Audio584661_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                if (needRefreshPlaylist) {
                    startPlaylistLoad(0);
                }
                else {
                    if (showingTrackInfo) {
                        startPlaylistLoad(0);
                    }
                    else {
                        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                        startPlaylistLoad(24 * 60 * 60 * 1000);
                    }
                }
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Audio584661/playlist_1023639_845013_584661";
                Playlist.PlaylistExpander configured = builder.withTracks(
                        this,
                        R.array.Audio584661_track_files,
                        R.array.Audio584661_track_titles,
                        R.array.Audio584661_track_descriptions,
                        R.array.Audio584661_track_types);
                configured.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.id = getClass().getName();

                playlist = configured.build();
                refreshAdapter();
            }
        } else {
            // The manager is already working: its broadcasts will deliver the playlist, so only
            // the refresh-item state is set up and the spinner shown during an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio584661_track_types,
                        R.array.Audio584661_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio584661_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the hardware volume controls control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to use theme colours until the toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, and dismissing it either way clears showingTrackInfo;
     * dialog 3 is the indeterminate progress shown while info is fetched, and cancelling it
     * cancels the fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only for
     * expandable playlists, starting its spinner if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running fetch is cancelled and the blink timer stopped so neither calls back into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Options: jump to the current track, stop, refresh (save scroll state then expand), shuffle
     * and repeat choices, and share. The shuffle items leave handled false, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only a valid current index is scrolled to; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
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
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's current title plus the stream URI for streams;
            // with no loaded track it comes from the playlist's current item, and finally from the
            // app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            ActivityUtils.getAppName(this, appNameId));
                }

                Intent sendTrackToFriendIntent = new Intent(Intent.ACTION_SEND);
                sendTrackToFriendIntent.setType("text/plain");
                sendTrackToFriendIntent.putExtra(
                        Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendTrackToFriendIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and playback index are saved on every pause, so they survive the activity
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields, each section hidden when its text is empty.
     * Dialog 3 starts the fetch for pendingTrackItem: stream metadata for live items, embedded
     * tags for assets, and an HTTP read for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is restored in a posted runnable because scrollTo before
                        // layout has no content to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // A live stream is only fetched again when isNewHtml says its URI differs from
            // lastHtml; otherwise the info dialog opens with empty metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ProgressListener streamListener = new Audio584661$16(this, item);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new Audio584661$17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and URI a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio584661$18(this, item));
                        }
                        return;
                    }
                }
                HttpTrackInfoTask urlTask = new HttpTrackInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a callback is posted so the progress dialog does not stay
            // open.
            if (handler != null) {
                handler.post(new Audio584661$19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the set-as-sound flow using the stored track index when permission was
     * granted; the pending request is cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists on return to the screen, the manager's last status decides:
     * EXPANDED triggers a new expansion and SAVED a load accepting a file up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio584661_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll position is read live from the view only while the dialog is showing;
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is already done or pending, registers
     * the playback, ringtone and playlist receivers, then refreshes the controls, which stay
     * disabled until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Set up and bind the service
            Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filters = new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filters = new IntentFilter("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filters);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters all receivers, drops cached views and hides the spinner,
     * which is the reverse of onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio584661_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending is unbound too, since bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar untouched; the title colour is always passed on,
     * where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundRgb, int titleRgb) {
        if (backgroundRgb != -1) {
            toolbarColor = backgroundRgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's outcome broadcasts; both actions are only matched and no UI
     * change is made.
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
     * Applies playlist manager results: loaded and expanded playlists replace the local one with
     * the stored modes applied, are merged into the service and refresh the list; a failed load
     * triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the old local one; a service without a playlist counts as the same.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio584661_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back to the file at once.
                    savePlaylistToFile();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isRefreshDebugEnabled();
                    refreshPlaybackUi();
                    isProgressDebugEnabled();

                    // If we have a track loaded but it's paused, then we should blink it
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                    isAutoStartEnabled();
                }
            }
            else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio584661_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();
                }

                hideRefreshAction();
            }
            else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.briritra.hanishakir.Audio584661.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise.
                String statusString = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: break;
                        case ERROR_EXPANDING: hideRefreshAction(); break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
     * playlist, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
                intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);

                // STATE must name an AudioService.PlaybackState constant; Preparing resets the
                // time and shows pause, Stopped clears time and title, Playing does a full refresh
                // that restarts the ticker, Paused starts the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();

                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isRefreshDebugEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows redraw on every state change so the playing row's look follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; after onStop it is null and the update is
                // skipped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isProgressDebugEnabled();
            }
            else if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track placeholder, and a text arriving
                // while stopped blanks any real title instead of showing it.
                isNowPlayingDebugEnabled();
                String title = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))){
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.briritra.hanishakir.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * the service's playback, reading everything through outerActivity, which must be assigned
     * before execute. It returns whether any record changed, and onPostExecute redraws the list
     * only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio584661 outerActivity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (outerActivity.playlist != null && outerActivity.cacheService != null) {
                // The flag from NetworkUtils.isStorageAvailable is what decides below whether
                // downloaded files are still trusted, while hasNetwork decides whether queued
                // downloads resume.
                boolean hasWifi = NetworkUtils.isStorageAvailable();
                boolean hasNetwork = NetworkUtils.isNetworkAvailable();

                int size;
                if (outerActivity.audioService != null) {
                    boolean samePlaylist =
                            outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    // For a different playlist an empty item stands in, so no row counts as the
                    // current track.
                    AudioItem currItem = samePlaylist ?
                            outerActivity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    size = outerActivity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem qItem = outerActivity.playlist.getItem(i);
                        if (qItem == null)
                            continue;

                        String fromUri = qItem.uri;
                        boolean isCurrentTrack = qItem.isSameAs(currItem);
                        if (outerActivity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = outerActivity.cacheService.getCacheItem(fromUri);

                            // A record marked downloaded is cleared when that flag is false or its
                            // file is gone.
                            if (cacheItem.downloaded) {
                                if (!hasWifi || !outerActivity.isCachedFile(cacheItem.fileName)) {
                                    outerActivity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasWifi && outerActivity.isCachedFile(cacheItem.fileName)) {
                                    outerActivity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    outerActivity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items resume downloading only with a network and only if
                            // cacheable and not live; stale PLAYING or STREAMING states on rows
                            // that are not the current track become STOPPED.
                            if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                if (qItem.isCacheable() &&
                                        !qItem.type.isLive()) {
                                    outerActivity.cacheService.requestDownload(qItem.uri);
                                }
                            } else if (
                                    (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!samePlaylist || !isCurrentTrack)) {
                                outerActivity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, untouched otherwise.
                        if (samePlaylist && isCurrentTrack) {
                            // Make sure the current track is properly set
                            if (outerActivity.audioService.isPlaying()) {
                                CacheItem.CacheState state =
                                        outerActivity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;

                                outerActivity.cacheService.setStatus(fromUri, state);
                                changed = true;
                            } else if (outerActivity.audioService.isPaused()) {
                                outerActivity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no playback to reflect, so only the download
                    // records are reconciled.
                    size = outerActivity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem qItem = outerActivity.playlist.getItem(i);
                        if (qItem == null)
                            continue;

                        String fromUri = qItem.uri;
                        if (outerActivity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = outerActivity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (!hasWifi || !outerActivity.isCachedFile(cacheItem.fileName)) {
                                    outerActivity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && outerActivity.isCachedFile(cacheItem.fileName)) {
                                        outerActivity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        outerActivity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass completed uncancelled, changed something and the
         * recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

}
