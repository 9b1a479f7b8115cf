/*
 * Shows one audio playlist with playback controls. Playback is handed to a bound AudioService, and
 * the playlist is loaded, expanded and saved by Audio584653_PlaylistManager through service
 * intents that answer with local broadcasts. onCreate builds the playlist straight from resource
 * arrays, or asks the manager to load it. onStart binds the audio service and registers the
 * receivers. PlaylistManagerReceiver swaps in each newly loaded or expanded playlist and syncs it
 * with the service, while AudioServiceReceiver drives the seek bar, buttons and title from
 * playback broadcasts. Shuffle and repeat modes persist in shared preferences, and onStop undoes
 * the binding and the registrations.
 */
package com.briritra.hanishakir;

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

public class Audio584653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState, read back in
     * onCreate, and applied by onPrepareDialog only when the dialog has a description to show.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog (dialog id 2). setTrackInfo writes them, onPrepareDialog
     * reads them, and they survive recreation through the instance-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so that a recreated activity can resume the fetch.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose URL equals this value makes hasNewHtml false, so onPrepareDialog shows
     * empty info for it instead of starting a metadata fetch.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available. onCreate
     * always resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before the menu item exists. onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it once, and it is used to name the app in share
     * text.
     */
    int appNameId = -1;
    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm, and also serves as the permission
     * request code. The index is the playlist row. -1 in both means no request is in flight, and
     * every outcome path resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values, replaced by applyToolbarTheme once a theme color is known.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * bindRequested becomes true as soon as bindService is called, before onServiceConnected can
     * fire. onStop therefore unbinds whenever either flag is set, which avoids binding twice while
     * a connection is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;
    /**
     * Visibility to apply on the next blink tick; each tick uses it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; track-info results reach
     * the dialogs through this handler.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra. -1 means none, and it
     * is reset to -1 once used so that the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service, pushes this playlist to it when appropriate, and then handles
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The reference can come back null, so each step below checks audioService before
            // using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // Runs before the playlist sync, so the controls first reflect whatever the service is
            // already doing.
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service holds no tracks yet: give it this playlist, starting from index 0
                // with auto-play off, so that nothing starts by itself.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The service already holds an equivalent playlist. Adopting its instance
                    // keeps the current index and playback state shown here equal to what is
                    // playing, and the adapter is pointed at that same instance.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // An explicit track from the intent wins over pendingAutoPlay, which always means
                // track 0. Both are cleared so that a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * On connect, the cache service is asked to select the shared cache file and then to merge and
     * delete this activity's own cache file. On disconnect, the cache API reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio584653_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking leaves it visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * isPlaying, so the loop ends on its own after pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item and wraps it in R.string.listening_to. If the title is
     * "Song" with album "A" and year "1999", the text is "Song (A, 1999)". A stream then adds a
     * space and its URI. With no title, the URI alone is used, and a null item gives an empty
     * text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            shareText = audioItem.title;
            // No title: fall back to the URI, or to an empty string when the URI is also empty. No
            // album or stream suffix is added in this branch.
            if ((shareText == null) || (shareText.length() == 0)) {
                shareText = audioItem.uri;
                if ((shareText != null) && (shareText.length() > 0)) {
                    shareText = audioItem.uri;
                } else {
                    shareText = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the parts that are present go into the brackets, in the order album,
                // artist, year, separated by ", ". Artist "B" with year "2001" gives " (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // Streams get their URI appended so that a recipient can open the same stream.
                if (audioItem.isStream()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Second step of setting a sound: external storage write permission. The type doubles as the
     * request code, so onRequestPermissionsResult can map the grant back to the right sound type.
     * While a request is outstanding, the pending fields stay set for that callback. Once the
     * sound has been handled here, they are reset.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        int permission = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The user declined before, so explain first. Only the positive button goes on to the
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int buttonPressed) {
                                // Cancel, or any button other than OK, drops the pending request
                                // so that a later result cannot act on a stale row.
                                switch (buttonPressed) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio584653.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }

                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the menu group or request type to the RingtoneManager sound type; any other value
        // does nothing.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.briritra.hanishakir.Audio584653.PlaylistManager.action.LOAD", null,
                this, Audio584653_PlaylistManager.class);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584653_playlist.json");
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info dialog fields. Artist, album and year are always cleared, so their
     * sections stay hidden and only the title, stream status and description can appear.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String status;
        // Compared by reference, so only the exact instance returned by TrackInfo2.empty() counts
        // as no info. For a title of "Radio" with song "Tune", the title becomes "Radio", two line
        // separators, then "Tune".
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String lineSep = System.getProperty("line.separator");
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online/offline, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            status = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        }
        else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Completion path for a track-info fetch. It clears the in-flight task and item at once, then
     * posts to the handler so that the dialog work runs on the handler's thread: close the
     * progress dialog, fill the fields, reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so that the next showDialog(3) builds a
                    // fresh progress dialog and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the icon with the primary tint. SEQUENTIAL, and any other value,
     * reloads the shuffle icon and applies the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE, and shows the toast only for a non-empty message; the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if ((playlist != null)) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when it does not hold the same items as the
                // local playlist, which has just been shuffled above.
                if (playlist == null || !currentPlaylist.hasSameItems(playlist))
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the secondary tint. ONE_TRACK swaps in
     * the repeat-one icon, and ONE_TRACK and ALL_TRACKS both use the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and persists it
     * under REPEAT_MODE for getRepeatMode and for playlists built later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if ((audioService != null)) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button value. The cancel
     * listener covers back-press and outside-touch dismissal, which trigger no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onAction, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onAction).setNegativeButton(android.R.string.cancel, onAction).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when it is asked for and the
     * service is playing this activity's playlist, so another playlist's playback always shows
     * play here. View references are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = showPauseButton && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is absent or the name is null or empty. Otherwise it checks the
     * path the cache service builds for the name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again,
     * and an open dialog view goes back to its top. onPrepareDialog fills dialog 2 from the fields.
     */
    void resetTrackInfo() {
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
     * True for any non-null URL other than the one recorded in lastBadHtml; null gives false.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on devices that need write-settings access. The request is
     * stored, and OK opens the system screen for this package with request code 50.
     * onActivityResult then rechecks access and resumes with the stored type and index.
     */
    private void requestWriteSettings(int permissionType, int index) {
        pendingRequestType = permissionType;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int buttonPressed) {
                        switch (buttonPressed) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.briritra.hanishakir"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }

                });
    }

    // Keeps the track position of the playlist held by the audio service when a new copy is loaded
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing if either the service or the new playlist is missing.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
            Playlist.checkState();
            // At both call sites the playlist field already holds newPlaylist, so this compares
            // the service's playlist with the new one.
            if (!activePlaylist.matches((Object) playlist)) {
                // The service is playing an unrelated playlist; it is left untouched and is not
                // handed the new one.
                if (!activePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's current index is trusted only if its row really is the playing
                // item. Otherwise the playing item is looked up in the new list, first as an item
                // and then by URI. If the playing item is at row 3 of the new list, the new list's
                // cursor moves to 3.
                int playingIndex = activePlaylist.getCurrentIndex();
                if ((playingIndex == -1) ||
                        !AudioItem.areSame(activePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        playingIndex = newPlaylist.indexOf(playingItem);
                        if (playingIndex == -1) {
                            playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    }
                    else {
                        playingIndex = -1;
                    }
                }
                // An index that is not found (-1) leaves the new list's cursor as it was.
                if (newPlaylist.isValidIndex(playingIndex)) {
                    newPlaylist.setCurrentIndex(playingIndex);
                }
            }
            // Copying the state lets the new list show the same play/pause status as the service.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it. Null or empty text shows nothing.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A tint of -1 means derive the color from the toolbar_theme attribute; if that attribute is
     * absent, primaryTint keeps its previous value. The secondary tint follows the primary unless
     * the theme supplies one. Both are then applied to every control and label.
     */
    private void applyToolbarTheme(int themeTint) {
        if (themeTint == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, theme));
                primaryTint = themeTint;
            }
        }
        else {
            primaryTint = themeTint;
        }
        secondaryTint = primaryTint;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, theme), primaryTint);
        }
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, row valid, not a live stream, and a
     * phone radio for ringtones. The first failure shows a toast and stops. On success
     * SetRingtoneService receives the item, folder and type, and its result comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (item.type.isLive()) {
            String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need telephony; notification and alarm sounds are allowed on devices
        // without a phone.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the local cursor, then reads the item from the adapter, so the recycler must already
     * have an adapter for anything to play. The playlist goes to the service, which then gets a
     * play action carrying the index. If the activity is not bound yet, it binds, and
     * onServiceConnected refreshes the UI afterwards.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent controlIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            controlIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index);
            startService(controlIntent);
            // Clearing the cached view makes refreshPlaybackUi accept the service's title for the
            // new track.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(controlIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types;
     * setAsSound only ever passes those.
     */
    private String getSoundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is recorded even when the view is missing. It is saved with instance state and
     * compared against no_track to decide whether the title may be replaced.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager. An empty expander playlist
     * with the current modes is registered as current, and then the resource ids of files, titles,
     * descriptions and types are sent with a request to save afterwards. The spinner started here
     * stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.briritra.hanishakir.Audio584653.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio584653_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio584653/playlist_1023639_845013_584653";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio584653_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584653_track_files);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584653_track_titles);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584653_track_descriptions);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584653_track_types);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584653_playlist.json");
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list and restores the scroll row saved by savePlaylistState. It
     * then plays any pending auto-play track, but only when the service is stopped, or paused on a
     * different playlist, so that current playback is never interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                                        playlist,
                                        R.layout.audio_list_row_audio584653));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's private store, separate from the getPrefs file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // autoPlayTrack is cleared whether or not it played, so it fires at most once. For
        // example, with AutoPlayTrack=2 and the service stopped, track 2 starts.
        if (autoPlayTrack >= 0) {
            boolean matched = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !matched)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay) {
            boolean matched = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !matched)) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }
        pendingAutoPlay = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.briritra.hanishakir.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The playlist, the service and OFF serve as fallbacks when no
     * value is produced.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, which refreshPlaylistView scrolls back to, together with
     * the playback state and current track. If no row is fully visible (-1), row 0 is stored.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompleteIndex == -1) {
            firstCompleteIndex = 0;
        }

        // Save state to shared preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstCompleteIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Gate for most UI updates: true only when the service exists and holds a playlist equivalent
     * to this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings access exists only on Android 6.0 (API 23) and later; earlier
     * versions grant it, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Starts the refresh animation now, or as soon as the menu item exists
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        }
        else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Looks up the seek bar again if needed, because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred-start flag, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control state from the service. It runs on connect, on start, after a play
     * request and on the Playing state. If the service is not playing this playlist, everything
     * resets to zero and no_track.
     */
    private void refreshPlaybackUi() {

        // Update controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when no title is shown yet or
                    // the label reads no_track, so a title set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int time = audioService.getPosition();
                    String text;
                    // -1 from the service means unknown, shown as 0:00. A known position such as
                    // 75000 goes to the seek bar and is formatted by TimeFormatter.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        text = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    time = audioService.getDuration();
                    if (time != -1) {
                        text = TimeFormatter.format(time);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // Starts the once-a-second progress loop; progressUpdater keeps it going only
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user drags seek, and only while this playlist is
                // playing; otherwise just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist must be registered with the manager before the SAVE intent is sent, so that the
     * service saves this instance. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.briritra.hanishakir.Audio584653.PlaylistManager.action.SAVE", null,
                this, Audio584653_PlaylistManager.class);
        intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME", "Audio584653_playlist.json");
        Audio584653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * startBlinking and stopBlinking drive progressBlinker; stopping also leaves the time label
     * visible.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        if ((progressBlinker != null) &&
                (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences, so the icons match what is persisted.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative rows, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row index, which onContextItemSelected decodes. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584653_activity_title);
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

    /**
     * Checked with the "material" key through the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. With access granted, the stored request
     * continues to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Prev and next go to the service when it is playing
     * this playlist; otherwise they only move the local cursor and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent controlIntent;
        int viewId = v.getId();
        switch (viewId) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands this playlist to the service first, then asks it to play
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    controlIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    controlIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    controlIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                    startService(controlIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(controlIntent);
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
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(controlIntent);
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
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Dispatches on the group id, with the item id as the playlist row; an id of -1 goes to the
     * superclass. Most cases return true directly. Cases that break (11 after a download, 14 and
     * 15) fall through to the shared lines at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1:
                // Sound types first need write-settings access and then storage permission; each
                // step can suspend the request until its system callback arrives.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            // Falls back to naming the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLive()) {

                        // Download the item and start playing it once it is cached
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.briritra.hanishakir.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio584653_PlaylistManager.getNamePrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.briritra.hanishakir.extra.TITLE", title);
                        }
                        // A LOAD intent for the playlist file is wrapped in its own PendingIntent
                        // and attached to the play intent, together with the playlist id and the
                        // manager prefix.
                        Intent loadIntent = Audio584653_PlaylistManager.createLoadIntent(this,
                                "Audio584653_playlist.json");
                        playIntent.putExtra("com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent onFinished = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onFinished == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the cache service is started with a DOWNLOAD action that
                        // carries the same autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, onFinished);
                        }
                        else {
                            intent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", true);
                            intent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", onFinished);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(trackItem.uri);
                            return true;
                        }
                        intent = new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(index);
                break;
            case 16:
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Restart from the beginning: if the row is playing, seek to 0 and reset its
                // stored progress; otherwise only reset the stored progress, which needs the cache
                // service. The list redraws only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);
                            return true;
                        }
                        intent = new Intent("com.briritra.hanishakir.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Order matters: the controls are inflated and wired, then the recycler is set up, then saved
     * state is restored, and only then is a playlist loaded or built, because refreshPlaylistView
     * needs the recycler and layout manager. The toolbar tint comes last, once all the controls
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio584653_activity_title);

        // Create playback controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ActivityUtils.getAppNameId(this);
        }

        // Get restored instance data
        boolean restoringTrackInfo;
        // Track-info state is restored. A pending fetch item also counts as restoring track info,
        // which affects the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore track title if provided
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // See if we have a requested track from the intent
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not restart the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is not busy, an expandable playlist is loaded through it and the answer
        // arrives by broadcast; otherwise the playlist is built right here from the resource
        // arrays. If the manager is busy, only the flags are set, plus the spinner when an
        // expansion is running.
        if (!Audio584653_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio584653_track_types, R.array.Audio584653_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, one day, in the usual case, and 0 when track
                // info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio584653/playlist_1023639_845013_584653";
                expander = expander.withTracks(this,
                        R.array.Audio584653_track_files,
                        R.array.Audio584653_track_titles,
                        R.array.Audio584653_track_descriptions,
                        R.array.Audio584653_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio584653_track_types, R.array.Audio584653_track_files);
            }
            if (Audio584653_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and closing it by OK or cancel clears showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog,
     * so the next showDialog(3) rebuilds it and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * The share item is shown as an action when shareOnToolbar is set, and removed otherwise. The
     * refresh item is kept only when an expandable playlist needs it, and a spinner deferred
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled and the blink timer stopped so that neither can touch views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Shuffle items report unhandled, so the superclass also sees them after the mode is set.
     * Repeat items count as handled only when a playlist exists. Share uses the service's track
     * title, or failing that the playlist's current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:

                // Get currently playing track artist and title (or no track)
                String nowPlaying = "";
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String text = audioService.getTrackTitle();
                    if ((text != null) && (text.length() > 0) &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    // As in buildNowPlayingText, streams get their URI appended to the title.
                    if ((playingItem != null) && playingItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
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

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Continue on with activity if not handled
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before every display of a managed dialog. For dialog 2, each section (heading, divider
     * and text) is shown only when its field is non-empty. For dialog 3, the fetch is started that
     * later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackDescription);
                        info.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll applies after layout. Scrolling before the
                            // content is measured would have no effect.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live item is fetched as stream metadata unless its URL is recorded as
                // lastBadHtml. In that case empty info is shown at once.
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.ProgressListener loadListener = new ItemLoadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(loadListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener infoCallback = new ItemInfoCallback(this, item);
                // An asset is read through a file descriptor at "folder/uri", or at the bare uri
                // when the folder is null or empty; any other item goes to the HTTP fetch. If the
                // asset cannot be opened, the fetch state is cleared and the outcome is posted to
                // ItemLoadRunnable.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String assetFilename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ItemLoadRunnable(this, item));
                        }
                        return;
                    }
                }
                HttpTrackInfoTask httpTask = new HttpTrackInfoTask(infoCallback);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the error runnable is posted.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio entries that match the stored modes before the menu opens; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleGroup = shuffleItem.getSubMenu();
            if (shuffleGroup != null) {
                int shuffleOption = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleOptionItem = shuffleGroup.findItem(shuffleOption);
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatGroup = repeatItem.getSubMenu();
            if (repeatGroup != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatOption = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatOption = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatOption = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatOptionItem = repeatGroup.findItem(repeatOption);
                if (repeatOptionItem != null) {
                    repeatOptionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and use the index stored there. The pending
     * request is cleared whatever the outcome, for other codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, it is rebuilt if the manager last expanded it,
     * or reloaded with a one-day maximum age if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio584653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate exactly, including "LastBad7Html". The dialog scroll
     * offset is saved only while the track-info view is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and registers the three local receivers. Each
     * step is skipped if it is already in place, so repeated starts never double-register. The
     * refresh at the end shows the current state even before the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get user prefs
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service; the reference itself is set in onServiceConnected()
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.briritra.hanishakir.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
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
            IntentFilter filter = new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels cache syncing,
     * unbinds, and unregisters everything that onStart set up. The cached views are dropped so
     * that they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio584653_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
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

        // Play and pause controls need reacquiring after this
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // A background of -1 leaves the control bar color unchanged; the tint is applied either
        // way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the current one,
     * keep the stored modes, and are synced with the service; a missing saved playlist triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old one. True also when the service has no playlist at all.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio584653_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The freshly loaded list is saved back at once.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio584653_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.briritra.hanishakir.Audio584653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant. Only ERROR_EXPANDING has a visible effect: the spinner stops.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
                intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause and a zeroed position. Stopped clears a real title and
                    // leaves no_track in place. Playing refreshes everything, and Paused shows
                    // play and starts the blinking. The list redraws after any state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in the seek bar's units, defaulting to 0 when the extra is missing.
                    int time = intent.getIntExtra("com.briritra.hanishakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            }
            else if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
                // Text that arrives while the service is stopped blanks any real title, and an
                // empty text shows no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            }
            else if ("com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.briritra.hanishakir.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache records with the files on disk and with the player's
     * current item. It returns whether any row changed, so that onPostExecute redraws the list.
     * The activity field must be set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio584653 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateDisplay = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();

                // If service is running, also synchronize with the playing item
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so that no
                    // row counts as currently playing.
                    AudioItem playingItem = playlistMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean currentlyPlaying = trackItem.isSameAs(playingItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is missing, or whose storage
                            // is unavailable, is demoted to not downloaded.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updateDisplay = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateDisplay = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued, cacheable, non-live items are requested again when the
                            // network is up. Rows left as PLAYING or STREAMING that are not the
                            // current item become STOPPED.
                            if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                    activity.cacheService.requestDownload(trackItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playlistMatch || !currentlyPlaying)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updateDisplay = true;
                            }
                        }
                        // The current item's record takes its status from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (playlistMatch && currentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateDisplay = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updateDisplay = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-versus-record check runs, and rows
                    // whose records already agree are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateDisplay = true;
                        }
                    }
                }
            }
            return updateDisplay;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateDisplay = (Boolean) result;
            // A cancelled task does not redraw, even if it found changes.
            if (!isCancelled() &&
                    updateDisplay &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
