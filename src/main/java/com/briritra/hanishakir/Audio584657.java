/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with seek bar, play,
 * pause, previous, next, shuffle and repeat, and per-track context actions. Playback runs in
 * AudioService and downloads in AudioCacheService, both reached through bound connections whose
 * binders hand back the service instance. The playlist is either built straight from resource
 * arrays in onCreate or handed off to Audio584657_PlaylistManager, which loads, expands and saves
 * a JSON file and answers through local broadcasts; PlaylistManagerReceiver then adopts the result
 * and pushes it to the service. onStart binds and registers the receivers and onStop saves,
 * unbinds and unregisters them, so UI updates from the service arrive only between those two
 * calls. Shuffle and repeat modes live in shared preferences and are copied into both the UI
 * playlist and the service's playlist whenever either changes.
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
 * The activity is its own click listener for the control bar and its own item and context-menu
 * listener for the PlaylistAdapter rows, so every row and button action ends up in a method of
 * this class.
 */
public class Audio584657 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Used as the analytics activity type and, lowercased by getAnalyticsName, as an event name:
     * "Audio" becomes "audio_event".
     */
    protected static final String EVENT_CATEGORY = "Audio";

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio584657_activity_title);}
    private static String getAnalyticsName() {return EVENT_CATEGORY.toLowerCase() + "_event";}

    @Override
    protected String getActivityTypeForAnalytics() {return EVENT_CATEGORY;}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array, not from code,
        // so changing navigation means editing that resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static parentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Codes 1 to 3 serve twice: as the storage-permission request code passed to
     * requestPermissions and as the selector of the sound type in ensureWritePermissionThenSet and
     * onRequestPermissionsResult, so they must stay distinct from each other.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, so it
     * must not equal any of the three sound codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the filled track info
     * dialog and 3 the indeterminate progress shown while the info is fetched.
     */
    private static final int ID_NOW_PLAYING_TEXT = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Evaluates to "Audio584657_playlist.json"; every load, save and expand request to the
     * playlist manager carries this same name, so they all read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio584657" + "_playlist.json";
    /**
     * Given as the name of every PlaylistExpander this class builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio584657/playlist_1023639_845013_584657";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, passed as the maximum age on normal playlist
     * loads; onCreate passes 0 instead when restoring a track info dialog or a pending lookup.
     */
    private static final long EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
    /**
     * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with an icon,
     * false removes it from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once through ActivityUtils.getAppNameId and the
     * share paths use it for the fallback text.
     */
    int appNameId = -1;

    /**
     * Keys in the preferences file returned by getPrefs; each stores an enum name, read back with
     * valueOf in loadRepeatMode and loadShuffleMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key "PLAYLIST_MODE"; keep that key, or saved choices
     * will no longer be found.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Bundle key for lastBadHtml, saved in onSaveInstanceState and read in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Stored through getPreferences, which is private to this activity, unlike the modes stored
     * through getPrefs.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Bundle keys for the track info dialog's text, scroll position and pending request, written
     * in onSaveInstanceState and read back in onCreate so the dialog survives recreation.
     */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for the refresh spinner state and for whether the playlist goes through the
     * playlist manager.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for statusText, so the title line reappears after recreation before any broadcast
     * arrives.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Launch intent extras read only when onCreate runs without saved state, so a recreated
     * activity does not replay them.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Set by onToolbarSwatchReady and applied as the control bar's background.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle; several methods compare it with the no_track string
     * to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * These flags decide which entries onItemContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;

    /**
     * Static, so shared by all instances.
     */
    private static boolean sAdsEnabled = true;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * null, and onStop unregisters and nulls it, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True while the filled track info dialog is open; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog's sections; onPrepareDialog hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a lookup is pending; onSaveInstanceState saves it, so after recreation
     * onCreate treats the lookup as restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; kept so onDestroy and the progress dialog's cancel can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL for which hasNewHtml answers false, which makes a live item skip the metadata fetch
     * and show only its title.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for the track info dialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True when the track resources make the playlist expandable; then the playlist goes through
     * the playlist manager and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist; refreshList and
     * onServiceConnected consume it.
     */
    private boolean startPlaybackPending;
    /**
     * Set when a configuration change retains the activity instance and cleared in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * Null when the menu is not yet created or has no refresh item; updateRefreshAction falls back
     * to the deferred flag then.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list's playlist; onServiceConnected can replace it with the service's own instance when
     * both are the same playlist, after which both sides share one object.
     */
    private Playlist playlist;

    /**
     * The sound request waiting on a permission answer: a request code from 1 to 3 and the track
     * index; -1 in both means none is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by cacheConnection while the cache service is connected; null otherwise, so every cache
     * call checks it or falls back to a start intent.
     */
    private AudioCacheApi audioCacheApi;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xdf until applyThemeColors replaces both with theme colors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection reports the service; serviceBinding is set as soon
     * as bindService is called, so onStart does not bind twice while a bind is pending, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * May stay non-null after onServiceDisconnected; onDestroy is where it is cleared.
     */
    private AudioService audioService;
    /**
     * The visibility the next blinker tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation taken in onCreate; -1 means no display was reported.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent, or -1; whichever of refreshList or onServiceConnected
     * first sees both the playlist and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second and reposts itself only while the service reports playing,
     * so the polling ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control bar from the service: the seek bar is looked up again each call, and
     * when no service is bound or the service plays another playlist the bar is reset to an idle
     * state with the no_track title.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The playing state of another playlist is never shown here; isCurrentPlaylist is false
        // for it.
        if (audioService == null || !isCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Notifying the adapter lets the rows drop any playing markers they showed.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            final int length = audioService.getDuration();
            // The seek bar's range is the track duration in milliseconds, so positions from the
            // service and from POSITION_CHANGED apply directly.
            seekBar.setMax(length);

            // The title is overwritten only when the view is not cached yet or nothing real is
            // showing, so a now-playing text set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            final int currentPosition = audioService.getPosition();
            String timeString = "0:00";
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeString = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeString);

            final int durationMilliseconds = audioService.getDuration();
            // A duration of -1 shows "0:00" instead of a formatted negative time.
            setTotalTimeText(durationMilliseconds != -1 ? TimeFormatter.format(durationMilliseconds) : "0:00");

            // Starts the per-second polling only for a playing track; a paused track keeps its
            // last position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on every refresh since the seek bar reference is looked
        // up anew each time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set from code also fires this callback and
                // must not seek. When another playlist is playing the label follows the drag but
                // no seek is sent.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylist()) {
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

    private void updatePlayPauseButtons(final boolean playing) {
        // Playing is shown only for this playlist, so the play button stays visible while the
        // service plays another list.
        final boolean isPlaying = playing && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Does nothing while the layout has no time_current view.
     */
    private void setCurrentTimeText(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isCurrentPlaylist() {
        // True only when a service is connected, a playlist exists and the service's playlist
        // isSameAs it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resets only position and elapsed time; the range and total time stay as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up; otherwise stops the timer and
        // forces the view visible so it cannot stay hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is connected and the file named by the cache entry exists
     * at the path the service gives for it.
     */
    private boolean isCacheFileAvailable(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. When
     * the service already holds another playlist that is not the same as the new one, it returns
     * without changing anything; when the service has no playlist, the new one is handed over
     * directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparison below.
                Playlist.checkState();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's playlist with that same new list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the playing item is looked up in the new list, by item
                    // first and then by URI. Example: the playing item sat at index 2 before and
                    // at index 5 in the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows show the right
                // state without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after each hand-over, as everywhere else in this class that
            // sets the service playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playback service: stores it, refreshes the controls, reconciles the two
     * playlists, consumes any pending auto-play and finally restores the mode indicators from
     * preferences.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service; its get() may return null, which is
            // why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Resumes the blinking time display for a track paused on this playlist.
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has an empty playlist, so use the UI playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Auto-play is turned off so the service does not start a track on its own
                    // after receiving the list.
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
                // A track requested by the launch intent wins over the generic start of track 0;
                // both requests are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // Indicators are set from stored preferences, not from the service, so the saved
            // choice is what appears.
            final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // audioService is kept; only the bound flag drops, so playTrackAt will bind again on
            // next use.
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache state of every playlist item with the files on disk and with the
     * service's playback, off the UI thread, and reports whether anything changed. The activity
     * field must be assigned before execute(), since doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio584657 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isWifi holds NetworkUtils.isStorageAvailable(); when false, any item marked
                // downloaded loses that mark below.
                final boolean isWifi = NetworkUtils.isStorageAvailable();
                final boolean isOnline = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with an empty item, so
                    // no row here is taken as the current track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The loop stops at the next item once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isSameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded mark is removed when isWifi is false or the file is
                                // gone. The reverse case, state DOWNLOADED without the mark,
                                // regains the mark when the file exists and isWifi holds, and
                                // otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!isWifi || !activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched before the calls
                                // above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested only while a network is available,
                                // and only when the item can be cached and is not a live stream.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track then gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // it alone.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!isWifi || !activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        // Called on UI thread
        @Override
        protected final void onPostExecute(final Object result) {
            final boolean changed = (Boolean)result;
            // The list is refreshed only for a completed task that changed something and only
            // while the RecyclerView exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Called on UI thread
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives the cache service: calls selectFile with "audio_cache.dat" and then
     * mergeAndDeleteFile with this activity's own "Audio584657_cache.dat"; keep that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio584657_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The cache's handle is dropped with the connection.
            audioCacheApi = null;
        }
    };

    /**
     * Saves the first fully visible row (0 when none is fully visible) to this activity's private
     * preferences, with the playlist's playback state name and current index; commit writes
     * synchronously. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the track current in the playlist and, when both an adapter item at that index and the
     * service exist, hands the playlist to the service and sends it a play intent with the track
     * index.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The intent is built from the service's own play action and class, so the service
                // decides how a play request is handled.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi look it up again and
                // overwrite the old title.
                trackTitleView = null;
                // After onServiceDisconnected audioService can be non-null while serviceBound is
                // false; the same play intent is then used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Puts the playlist into the RecyclerView (creating the adapter the first time, otherwise
     * swapping its playlist), scrolls back to the saved row and then consumes any pending
     * auto-play once the service is present.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity serves as context, click listener and context-menu listener of the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584657));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the last saved scroll position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or while it is paused on
                // another playlist. Either way the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
     * and an open dialog view goes back to its top. onPrepareDialog fills the dialog from the
     * fields.
     */
    void resetTrackInfo() {
        // Clearing trackInfoItem also keeps onSaveInstanceState from saving a lookup that has
        // already finished.
        trackInfoTask = null;
        trackInfoItem = null;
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
     * Called when a fetch finishes: it clears the pending request at once and, on the UI thread,
     * closes the progress dialog, fills the dialog fields from the item and metadata and shows the
     * track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);

                    // The comparison is by reference, so only the instance returned by
                    // TrackInfo2.empty() counts as no metadata.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // With a song title the title becomes the item title, a blank line, then
                        // the song: "Morning Show" and "Track A" give "Morning Show\n\nTrack A" on
                        // a platform whose line separator is "\n".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // Five lines: online or offline (online when streamStatus is non-zero),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new content opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_NOW_PLAYING_TEXT);

                    hasNewHtml(item.uri);
                }});
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
     * tints it with the active color; any other mode shows the icon in the inactive color and
     * returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator;
        int color = inactiveColor;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to the UI playlist, shuffling it when the mode is SHUFFLE, then to
     * the service's playlist, stores the choice and shows the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not reported to have the same items
            // as the UI list that was just shuffled, or when there is no UI list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; indicator taps pass a text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active; the final tint applies the chosen color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator;
        int color = inactiveColor;
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service itself and on the UI playlist, then updates the
     * indicator and stores the choice.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the control colors: -1 means no swatch, and the active color then comes from the
     * toolbar theme's primary color when that theme attribute resolves, otherwise the previous
     * active color stays. As ARGB, -1 is opaque white, so that color can never be passed as a
     * swatch.
     */
    private void applyThemeColors(final int swatchColor) {

        if (swatchColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }
        // The inactive color equals the active one unless the toolbar theme supplies a secondary
        // color derived from the active color.
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
        }

        final ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView stopBtn = (ImageView) findViewById(R.id.pause);
        if (stopBtn != null) {
            stopBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView status = (TextView) findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(activeColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        final ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start inactive here; updateShuffleIndicator and
        // updateRepeatIndicator set them from the stored modes later.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved file, passing the maximum age in milliseconds;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.briritra.hanishakir.Audio584657.PlaylistManager.action.LOAD", null, this, Audio584657_PlaylistManager.class);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.briritra.hanishakir.Audio584657.PlaylistManager.action.SAVE", null, this, Audio584657_PlaylistManager.class);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name; the playlist itself is placed with
        // setCurrentPlaylist before the service is started.
        Audio584657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no cellular radio; when the TelephonyManager is
     * unavailable the method answers true.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Shows the refresh spinner as the item's action view, or when the menu is not yet built
     * records the wish in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and the deferred request, so a menu built later shows no spinner.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs the user's grant, which
        // Settings.System.canWrite reports; earlier versions need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the write-settings screen: the grant is checked again with
        // canWriteSettings rather than through resultCode. When granted, the waiting request
        // continues with the storage permission step; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureWritePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: records the request, then asks for storage permission when
     * it is missing (the answer arrives in onRequestPermissionsResult under the same code) or,
     * when it is already granted, sets the sound at once and clears the waiting request.
     */
    private void ensureWritePermissionThenSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the explanation dialog comes
            // first and the system request is made only after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dlg, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the request code recorded when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio584657.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other code sets nothing but still clears the waiting request.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type after
     * checking, in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and for ringtones a cellular radio. Each failure shows its own long toast. Example: an alarm
     * on a device without a radio passes, since only TYPE_RINGTONE needs the radio.
     */
    private void setAsSound(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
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

    /**
     * Builds the share text for one item: "T (A, B, Y)" for title T, artist A, album B and year Y,
     * dropping missing parts, so without an artist it is "T (B, Y)". Streams get a space and their
     * URI appended. With no title the URI alone is used, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear){
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The menu item id carries the track index and the group id picks the action, matching the
     * groups added by onItemContextMenu. Cases that break out of the switch rather than return
     * reach the analytics calls and return true; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id != -1) {
            Intent shareIntent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With settings writing already allowed the flow goes straight to the
                        // storage permission step; otherwise the user is first sent to the system
                        // write-settings screen.
                        if (canWriteSettings()) {
                            ensureWritePermissionThenSet(REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermissionThenSet(REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, id);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermissionThenSet(REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, id);
                        }
                    }
                    return true;
                case 4:
                    // Share builds a plain-text ACTION_SEND with the item's now-playing text,
                    // falling back to the app name when the text is empty.
                    if (shareEnabled) {
                        shareIntent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.type.isLive();
                            trackInfoItem = item;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for trackInfoItem.
                            showDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(id);
                        // Download and play: only for cacheable, non-live items. A PendingIntent
                        // that tells AudioService to play this index, carrying the playlist id,
                        // manager prefix, title and a second PendingIntent that reloads the
                        // playlist file, is handed to the cache download.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // A fresh request code per PendingIntent matters: two play intents for
                            // different tracks differ only in extras, and Android would otherwise
                            // treat them as the same PendingIntent and keep the first one's extras
                            // under flags 0.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item.title;
                            final Intent autoPlayIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio584657_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio584657_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // Queue the download; playback starts through the pending intent once it is done
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    // Without a bound cache service the same download is requested
                                    // through a DOWNLOAD start intent carrying the URI, the
                                    // autoplay flag and the PendingIntent.
                                    final Intent downloadIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(id);
                        // Plain download: the same cacheable, non-live rule, with a DOWNLOAD start
                        // intent and autoplay false when the cache service is not bound.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrackAt(id);
                    break;
                case 16:
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; for any other row nothing is sent.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                    }
                    return true;
                case 18:
                    // Rewinds a track: the current track is also seeked to 0 in the service, and
                    // stored progress is reset to 0 whenever the cache service is bound. The list
                    // is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean bookmarked = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            bookmarked = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            bookmarked = true;
                        }
                        if (bookmarked) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file for the track, directly or through a DELETE start intent
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.briritra.hanishakir.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            getAnalyticsName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * First step of setting a sound when system settings may not be written yet: records the
     * request and asks for confirmation; OK opens the write-settings screen for this package,
     * whose result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.briritra.hanishakir"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the superclass sets the layout, and the views looked up below come
        // from it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584657_activity_title);

        // The control bar is a ViewStub; NO_ID as inflated id lets the inflated root keep the id
        // from its own layout.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Other methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ActivityUtils.getAppNameId(this);
        }
        boolean startIntentRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // A showing dialog or a pending lookup counts as a restored start, which later makes
            // the playlist load ignore its age.
            startIntentRestored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                startIntentRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // A pending start never survives into a new instance.
        startPlaybackPending = false;

        // While the playlist manager is idle the playlist is started here, either through the
        // manager or built directly from the arrays; while it is busy this instance waits for its
        // broadcast and only shows the spinner when it is expanding.
        if (!Audio584657_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584657_track_types, R.array.Audio584657_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 for a restored dialog or lookup, otherwise 86,400,000 ms.
                final long maxAgeMillis = showingTrackInfo || startIntentRestored ? 0L : EXPIRY_MILLISECS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the track file, title,
                // description and type arrays, with modes from preferences and this class's name
                // as id, the same id expandPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                final Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                        R.array.Audio584657_track_files,
                        R.array.Audio584657_track_titles,
                        R.array.Audio584657_track_descriptions,
                        R.array.Audio584657_track_types);
                trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Flags restored from the bundle are kept; they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584657_track_types, R.array.Audio584657_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio584657_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the colors from the theme until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change before the
        // superclass returns its retained object.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the service reference dropped, so late callbacks and
        // the blinker no longer touch this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the dialog's scroll view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen: an EXPANDED status from the manager starts a new expansion and
        // skips the load; a SAVED status reloads the file with the normal maximum age; other
        // statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio584657_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRY_MILLISECS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0 unless a bind is already done or pending;
        // the connection then fills audioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so they hear only
            // broadcasts sent inside this app.
            final IntentFilter filter = new IntentFilter("com.briritra.hanishakir.broadcast.STATE_CHANGED");
            filter.addAction("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briritra.hanishakir.broadcast.POSITION_CHANGED");
            filter.addAction("com.briritra.hanishakir.broadcast.TRACK_CHANGED");
            filter.addAction("com.briritra.hanishakir.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle state until the service connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio584657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here ends connection callbacks for this activity; the flags are reset so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int primaryColor) {
        // -1 means no toolbar color; the control bar background then stays as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_NOW_PLAYING_TEXT:
                // Nothing is filled while the dialog is closing or before its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // Update the text fields
                TextView text;
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading;
                View line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text appear together when its text is
                // non-empty and are hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored only in the description branch and is posted so
                        // it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                break;

            case ID_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live items fetch stream metadata unless their URL equals lastBadHtml, in
                    // which case the dialog opens at once with the title only.
                    if (item.type.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final ItemLoadListener2 listener = new ItemLoadListener2(this, item);
                            final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final ItemInfoCallback2 callback = new ItemInfoCallback2(this, item);
                        // Packaged assets are read from an AssetFileDescriptor and other items
                        // over HTTP; both report through ItemInfoCallback2.
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                final String uri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                                // empty folder leaves "a.mp3".
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ItemLoadRunnable2(this, item));
                                }
                            }
                        } else {
                            final HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(callback);
                            trackInfoTask = httpTrackInfoTask;
                            httpTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, TrackInfoErrorRunnable2 is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable2(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case ID_NOW_PLAYING_TEXT:
                // The view is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                            // saved as showing.
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case ID_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // creates a fresh one; with no running task nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item is always on the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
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

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked entries follow the stored modes: any shuffle mode other than SEQUENTIAL
        // checks "on", and an unknown repeat mode checks "off".
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem menuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF: menuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    default: menuId = R.id.repeat_mode_off; break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Intent shareIntent;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can restore it when
                // the new list arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsName();
                getActivityTitleForAnalytics();

                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's title unless it is empty or the no_track string,
                // appending the URI for streams; failing that it uses the playlist's current item,
                // and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackText = audioService.getTrackTitle();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isStream()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            // The shuffle choices leave handled false, so the result comes from the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track:
                handled = true;
                // Scrolls only to a valid current index; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, giving it an
     * empty expander-built playlist with the stored modes and this class's name as id, and to save
     * the result to the playlist file; the answer is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.briritra.hanishakir.Audio584657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584657_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Audio584657_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584657_track_files);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584657_track_titles);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584657_track_descriptions);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584657_track_types);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or defers it when the menu is not built yet.
        updateRefreshAction();
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf never returns null and throws for an unknown stored name, so the
            // fallback chain below is reached only when prefs is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_SHUFFLE_MODE,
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as loadShuffleMode: the fallback to the playlist, the service or OFF runs
            // only when prefs is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                    getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    private SharedPreferences getPrefs() {
        // Opens the preferences file named "com.briritra.hanishakir.AudioActivity", which holds
        // the shuffle and repeat choices; the scroll position is kept apart in getPreferences.
        return getSharedPreferences("com.briritra.hanishakir.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the scroll and track state are stored before the activity can be
        // stopped or destroyed.
        savePlaybackState();

        configurationChanging = false;
    }

    private boolean hasNewHtml(final String url) {
        // A null URL counts as not new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService;
     * onReceive only reads and compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist becomes the UI
     * playlist and is synced to the service; a failed load starts an expansion; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service gets the new list
                // only when it exists and either has no playlist or holds one that isSameAs the
                // current list. Example: the service is playing another activity's list, so
                // updateService is false and that playback is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes come from preferences, not from the file, so the user's latest choices
                // override what was loaded.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio584657_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is assigned first, which syncServicePlaylist relies on when
                    // comparing with the service's playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A track paused on this playlist resumes blinking after the reload.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist expandedPlaylist = Audio584657_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The expanded list is not saved here; expandPlaylist asked the manager to
                    // save it after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops on every expanded broadcast, even when no playlist came with
                // it.
                stopRefreshAction();
                return;
            }
            if (!"com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.briritra.hanishakir.Audio584657.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtra = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must be a PlaylistStatus name; any other value makes
                    // valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar; every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
                intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                // A missing state extra or an unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and pause button with the position at zero
                    // before playback begins.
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no_track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change also redraws the rows so their playing markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same milliseconds as the seek bar's range; 0 is
                    // used when it is missing.
                    final int position = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
                // A blank text shows no_track; a real text is blanked while the service is stopped
                // and a title other than no_track is showing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // The TRACK_CHANGED check lets only ERROR through to show its message as the title;
            // TRACK_CHANGED itself changes nothing here.
            if (!"com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action)
                    && "com.briritra.hanishakir.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // Only the first grant result decides, since each request asks for one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting request is cleared after every answer, granted or denied, and after
        // unrelated codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes, which RecyclerView reports for rows without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this playlist to the service and plays its current
                        // index; with no playlist index 0 is sent, and an index of -1 is passed on
                        // unchanged.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    // Next and previous go to the service only when it plays this playlist;
                    // otherwise they just move the UI playlist's position and redraw the list
                    // without starting playback.
                    if (isCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                    // playlist's field.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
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
                default:
                    break;
            }
        }
    }
}
