/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by sending intents to a
 * bound AudioService. It mirrors that service's state in a seek bar, time labels, a title line and
 * play/pause buttons. The playlist is either built directly from resource arrays or obtained from
 * Audio584668_PlaylistManager, which loads, expands and saves it as a JSON file and answers with
 * local broadcasts. onStart binds the service and registers three receivers, and onStop undoes
 * both, so service and manager updates reach this screen only between those calls. Context-menu
 * actions set a track as a system sound after permission steps, share text, manage cached
 * downloads, or open a track-info dialog filled by background tasks.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshTrackList passes `this` three
 * times when creating the adapter.
 */
public class Audio584668
  extends AndromoActivity
    implements
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ItemContextMenuListener,
      View.OnClickListener
{

/**
 * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the progress
 * dialog (3) starts the fetch, and showTrackInfo later replaces it with the result dialog (2).
 */
private static final int DLG_TRACK_INFO = 2;
private static final int DLG_GETTING_TRACK_INFO = 3;

/**
 * -1 means the app-name resource id is not resolved yet; onCreate fills it once, and share text
 * falls back to the name it points at.
 */
int   appNameId = -1;
/**
 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
 * the instance state and compared with the no_track string to decide whether a real title is on
 * screen.
 */
private String statusText;
private AudioServiceReceiver audioServiceReceiver;
/**
 * Feature switches for the context menu. onItemContextMenu adds an entry only when its flag is
 * set, and onContextItemSelected acts on groups 1–4 only under the same flag.
 */
private boolean alarmEnabled = true;
/**
 * Set by audioCacheServiceConnection. When audioCacheService is null, download and delete requests
 * fall back to starting AudioCacheService with explicit intents.
 */
private boolean cacheBound;
private AudioCacheService audioCacheService;
private AudioService audioService;
private static AndromoActivity.NavigationChecker helper =
    new AndromoActivity.NavigationChecker();
/**
 * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
 * step; -1 in either means nothing is pending. They survive the trip through the write-settings
 * screen and the runtime permission prompt, and the type doubles as the permission request code.
 */
private int pendingPermissionType = -1;
private int pendingTrackIndex = -1;
/**
 * Refreshed from PodcastPreferences on every onStart.
 */
private PlayerType playerMode = PlayerType.STREAM;
private static boolean defaultEnabled = true;
private boolean notificationEnabled = true;
private boolean ringtoneEnabled = true;
private boolean shareEnabled = true;
protected RecyclerView recycler;
private boolean shareMenuVisible = true;
/**
 * The display rotation at creation, captured at the end of onCreate.
 */
private int lastRotation = -1;
private Toast toast = null;
protected LinearLayoutManager layoutManager;
/**
 * XOR with bit 29 clears that bit in an all-ones int, giving 0xDFFFFFFF. The value stays in use
 * only when applyThemeColors finds no toolbar_theme attribute to derive a color from.
 */
private int themeColor = -1 ^ (1 << 29);
private int tintColor = -1 ^ (1 << 29);
/**
 * Background color taken from the toolbar swatch and applied to the music controls bar.
 */
private int toolbarColor;
private PlaylistManagerReceiver playlistReceiver;
/**
 * serviceBound becomes true in onServiceConnected. serviceBinding is set just before each
 * bindService so onStart does not bind a second time while a connection is pending. onStop unbinds
 * when either flag is set, because a bindService call needs its matching unbindService even if the
 * connection never arrived.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
/**
 * Cancelled and dropped in onStop.
 */
private CacheSyncTask cacheSyncTask;
/**
 * True from onRetainCustomNonConfigurationInstance until the next onPause.
 */
private boolean retainedInstance;
/**
 * The menu's refresh item, kept only while needRefresh holds. progressWhenReady records a spinner
 * request made before the menu existed, and onCreateOptionsMenu replays it.
 */
private MenuItem refreshItem;
private boolean progressWhenReady;
private Playlist playlist;
/**
 * Whether the refresh action stays in the options menu. It is true for playlists that the manager
 * expands, and it is saved across recreation.
 */
private boolean needRefresh;
/**
 * Registered in onStart for the ringtone service's result broadcasts and unregistered in onStop.
 */
private SetRingtoneReceiver setRingtoneReceiver;
private AudioCacheApi audioCacheApi;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning
 * none. It is consumed by whichever comes first, the service connection or the playlist arriving
 * in refreshTrackList. autoPlayPending asks for playback from track 0 in those same places.
 */
private boolean autoPlayPending;
private int autoPlayTrackIndex = -1;

/**
 * True only when the service is connected, a local playlist exists and Playlist.isSameAs matches
 * it to the service's list. The controls, the service receiver and prev/next all test this, so a
 * service busy with another list does not drive this screen.
 */
private boolean isPlayingCurrentPlaylist()
{
  return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

/**
 * From API 23 on, WRITE_SETTINGS is a special permission checked with Settings.System.canWrite. On
 * older releases the manifest grant is enough, so the method returns true.
 */
private boolean canWriteSettings()
{
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    return Settings.System.canWrite(this);
  return true;
}

/**
 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE gives false,
 * which hides the ringtone entry and blocks setting a ringtone.
 */
private boolean hasPhoneService()
{
  TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
  return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/**
 * Replaces the refresh action with the refresh_progress layout. Before the menu exists it only
 * sets progressWhenReady, so the spinner appears once onCreateOptionsMenu runs.
 */
private void showRefreshItem()
{
  if (refreshItem != null)
  {
    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    progressWhenReady = false;
  }
  else
    progressWhenReady = true;
}

/**
 * Restores the plain refresh action and also clears any deferred spinner request, so a menu
 * created later does not show one.
 */
private void hideRefreshItem()
{
  if (refreshItem != null)
    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
  progressWhenReady = false;
}

/**
 * Looks up the seek bar again on every call because onStop nulls it. When the service plays this
 * list, the bar's max becomes the duration and its progress the current position, where -1 means
 * unknown and shows 0:00. Otherwise every control is reset to the no-track state and the rows are
 * redrawn.
 */
private void refreshControls()
{
  seekBar = (SeekBar) findViewById(R.id.seekbar);
  if (seekBar != null)
  {
    if (audioService != null && isPlayingCurrentPlaylist())
    {
      seekBar.setEnabled(true);
      if (audioService.hasTrack())
      {
        seekBar.setMax(audioService.getDuration());
        // Replaces the title only when the view has not been looked up yet or the shown text is
        // missing or no_track. Text set by an error or now-playing broadcast therefore survives a
        // refresh.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getTrackTitle());
        int pos = audioService.getPosition();
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int dur = audioService.getDuration();
        setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
        // Starts the one-second polling loop; progressRunnable keeps rescheduling itself while the
        // service reports isPlaying.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
      else
        seekBar.setProgress(0);
      // The listener is installed anew on each refresh. It reacts only to fromUser changes, so the
      // setProgress calls made here and by the receivers do not seek the player.
      seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener()
        {

        @Override
        public void onProgressChanged(SeekBar seekBar,
                                      int progress,
                                      boolean fromUser)
        {
          if (fromUser && audioService != null)
          {
            // A drag moves the time label even when the service is on another list, but it seeks
            // only when the service plays this one.
            if (isPlayingCurrentPlaylist())
              audioService.seekTo(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
        }
        );
      // updatePlayPauseButtons ANDs its argument with isPlayingCurrentPlaylist again, so passing
      // isPlaying directly is enough.
      updatePlayPauseButtons(audioService.isPlaying());
    }
    else
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      // The list is redrawn so row indicators for the previous state are cleared.
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}

/**
 * Each tick flips the current-time label between visible and invisible. The timer is started when
 * playback pauses and stopped through stopBlink and in onDestroy.
 */
private BlinkTimer blinkTimer = new BlinkTimer(
  new Runnable()
  {

  @Override
  public void run()
  {
    if (currentTimeView != null)
    {
      currentTimeView
        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
      // XOR with true flips the flag, so consecutive ticks alternate.
      blinkVisible ^= true;
    }
  }
  }
  );

/**
 * Starts false, so the first tick after start() hides the label, and the second shows it.
 */
private boolean blinkVisible = false;

/**
 * Polls the service position once a second while it plays. The loop ends by itself once the
 * service reports not playing, or once onStop nulls seekBar or onDestroy nulls audioService.
 */
private Runnable progressRunnable = new Runnable()
{

  @Override
  public void run()
  {
    if (audioService != null)
    {
      if (seekBar != null)
      {
        int pos = audioService.getPosition();
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          // With pos -1 the bar gets -1, which ProgressBar clamps to its minimum, and the label
          // shows 0:00.
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  }
};

/**
 * statusText is updated before the view check so the text is still saved and restored when the
 * view is missing.
 */
private void setTrackTitle(String url)
{
  statusText = url;
  if (trackTitleView == null)
    trackTitleView = (TextView) findViewById(R.id.track_title);
  if (trackTitleView != null)
    trackTitleView.setText(url);
}

private void setCurrentTimeText(String text)
{
  if (currentTimeView == null)
    currentTimeView = (TextView) findViewById(R.id.time_current);
  if (currentTimeView != null)
    currentTimeView.setText(text);
}

private void setTotalTimeText(String text)
{
  if (totalTimeView == null)
    totalTimeView = (TextView) findViewById(R.id.time_total);
  if (totalTimeView != null)
    totalTimeView.setText(text);
}

/**
 * Marks index i as current in the local list, then resolves the item through the adapter and
 * returns if there is none. Otherwise it hands the playlist to the service and sends the play
 * action with the index in the TRACK_INDEX extra. Nothing happens while the service is not
 * connected.
 */
private void playTrackAt(int i)
{
  if (playlist != null)
    playlist.setCurrentIndex(i);
  PlaylistAdapter adapter =
      (PlaylistAdapter) recycler.getAdapter();
  AudioItem item = adapter != null ?
    (AudioItem) adapter.getItem(i) : null;
  if (item == null)
    return;
  if (audioService != null)
  {
    audioService.setPlaylist(playlist);
    // The same handoff, setPlaylist followed by startIndex 0 and setAutoPlay(false), appears
    // wherever this activity gives the service a list.
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(
        audioService.getPlayAction(),
        null, Audio584668.this,
        audioService.getClass()
        );
    intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", i);
    startService(intent);
    // Nulling the cached title view makes the next refreshControls pass its first title condition
    // and write the new track's title.
    trackTitleView = null;
    // audioService can still be set after onServiceDisconnected cleared serviceBound. In that case
    // the activity rebinds with the same intent, and onServiceConnected refreshes the controls
    // instead.
    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    else
      refreshControls();
  }
}

/**
 * Inflates the controls stub, wires the buttons, sets up the list, restores saved dialog and
 * status state, and then chooses where the playlist comes from.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  broadcastManager = LocalBroadcastManager.getInstance(this);
  setToolbarTitle(R.string.Audio584668_activity_title);
  ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
  if (stub != null)
  {
    stub.setLayoutResource(R.layout.music_controls);
    // NO_ID keeps the id that the music_controls layout gives its own root, so later lookups by
    // that id find the inflated bar.
    stub.setInflatedId(View.NO_ID);
    View controls = stub.inflate();
    if (controls == null)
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
  ImageButton shuffleIndicator =
      (ImageButton) findViewById(R.id.indicator_shuffle);
  if (shuffleIndicator != null)
    shuffleIndicator.setOnClickListener(this);
  ImageButton repeatIndicator =
      (ImageButton) findViewById(R.id.indicator_repeat);
  if (repeatIndicator != null)
    repeatIndicator.setOnClickListener(this);
  recycler =
      (RecyclerView) findViewById(R.id.recycler);
  // Fixed size tells the RecyclerView that item changes do not alter its own dimensions.
  recycler.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recycler.setLayoutManager(layoutManager);

  if (appNameId == -1)
    appNameId = ActivityUtils.getAppNameId(this);
  boolean gettingTrackInfo = false;
  // A saved pendingItem means a track-info fetch was running. gettingTrackInfo records this so the
  // playlist load below uses a zero maximum age, and the progress dialog is re-prepared with that
  // item.
  if (savedInstanceState != null)
  {
    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    lastBad7Html =
        savedInstanceState.getString("LastBad7Html");
    pendingItem =
        savedInstanceState.getParcelable("GettingTrackInfo");
    if (pendingItem != null)
      gettingTrackInfo = true;
    trackInfoTitle =
        savedInstanceState.getString("TrackInfoTitle");
    trackInfoAlbum =
        savedInstanceState.getString("TrackInfoAlbum");
    trackInfoArtist =
        savedInstanceState.getString("TrackInfoArtist");
    trackInfoYear =
        savedInstanceState.getString("TrackInfoYear");
    trackInfoShoutcast =
        savedInstanceState.getString("TrackInfoShoutcast");
    trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");
    trackInfoScrollY =
        savedInstanceState.getInt("TrackInfoScrollY", 0);
    statusText =
        savedInstanceState.getString("StatusText");
    if (statusText != null)
      setTrackTitle(statusText);
    progressWhenReady =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
    needRefresh =
        savedInstanceState.getBoolean("NeedRefreshAction");
    playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
  }
  // The auto-play extra is read only on a fresh start, so recreation after rotation does not start
  // playback again.
  Intent intent = getIntent();
  if (intent != null && savedInstanceState == null)
  {
    autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    intent.getBooleanExtra("fromNotification", false);
  }
  autoPlayPending = false;
  // There are three paths. If the manager is idle and the arrays need expansion, the saved JSON is
  // requested. If they need none, the list is built in place and shown. If the manager is already
  // busy, the activity waits for its broadcast and only shows the spinner when it is expanding.
  if (!Audio584668_PlaylistManager.isLoadingOrExpanding(this))
  {
    playlistExpandable =
        Playlist.isExpandable(this,
            R.array.Audio584668_track_types,
            R.array.Audio584668_track_files);
    if (playlistExpandable)
    {
      needRefresh = true;
      // 24*60*60 is 86,400, and the cast makes the multiplication by 1000 run in long, giving
      // 86,400,000 ms. While the info dialog is shown or being fetched, 0 is passed instead.
      long maxAgeMillis =
          (!showingTrackInfo && !gettingTrackInfo) ?
          (long) (24 * 60 * 60) * 1000 : 0;
      loadPlaylist(maxAgeMillis);
    }
    else
    {
      Playlist.PlaylistExpander expander =
          new Playlist.PlaylistExpander(this);
      // The same name and the class-name id are used in expandPlaylist, so both paths describe the
      // same playlist.
      expander.name = "Audio584668/playlist_1023639_845013_584668";
      expander = expander.withTracks(this,
          R.array.Audio584668_track_files,
          R.array.Audio584668_track_titles,
          R.array.Audio584668_track_descriptions,
          R.array.Audio584668_track_types
          );
      expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = this.getClass().getName();
      playlist = expander.build();
      // For a non-expandable list the adapter is filled at once, and no manager round trip
      // happens.
      refreshTrackList();
    }
  }
  else
  {
    // When the activity is recreated mid-load, the saved flags from the restore block are kept
    // instead.
    if (savedInstanceState == null)
    {
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Audio584668_track_types,
              R.array.Audio584668_track_files);
      needRefresh =
          playlistExpandable;
    }
    if (Audio584668_PlaylistManager.isExpanding(this))
      showRefreshItem();
  }
  // Hardware volume keys then adjust the music stream while this screen is shown.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null)
    lastRotation = display.getRotation();
  // -1 tells applyThemeColors to derive the colors from the toolbar theme attribute.
  applyThemeColors(-1);
}

/**
 * Saves the list scroll and playback state every time the screen leaves the foreground. The flag
 * is cleared because a retained instance is only announced just before a configuration change.
 */
@Override
protected void onPause()
{
  super.onPause();
  savePlaybackPosition();
  retainedInstance = false;
}

@Override
protected void onResume()
{
  super.onResume();
}

/**
 * On returning from the stopped state, the manager's stored status decides the next step. EXPANDED
 * triggers a new expansion; SAVED reloads the JSON with a one-day maximum age; any other status
 * changes nothing.
 */
@Override
protected void onRestart()
{
  super.onRestart();
  if (playlistExpandable)
  {
    AdHelper.refresh();
    PlaylistStatus status = Audio584668_PlaylistManager.getStoredStatus(this);
    if (status == PlaylistStatus.EXPANDED)
    {
      expandPlaylist();
      return;
    }
    if (status == PlaylistStatus.SAVED)
      loadPlaylist((long) (24 * 60 * 60) * 1000);
  }
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
  super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Marks that the activity is being retained across a configuration change; onPause clears the
 * mark.
 */
@Override
public Object onRetainCustomNonConfigurationInstance()
{
  retainedInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
}

/**
 * The keys must match those read in onCreate. The info dialog's scroll offset is taken from the
 * live view at save time so the restored dialog reopens at the same place.
 */
@Override
public void onSaveInstanceState(Bundle outState)
{
  super.onSaveInstanceState(outState);
  if (pendingItem != null)
    outState.putParcelable("GettingTrackInfo", pendingItem);
  outState.putString("LastBad7Html", lastBad7Html);
  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo && trackInfoView != null)
  {
    View scrollView =
      trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null)
    {
      trackInfoScrollY = scrollView.getScrollY();
      outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
  }
  outState.putString("TrackInfoTitle", trackInfoTitle);
  outState.putString("TrackInfoAlbum", trackInfoAlbum);
  outState.putString("TrackInfoArtist", trackInfoArtist);
  outState.putString("TrackInfoYear", trackInfoYear);
  outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
  outState.putString("TrackInfoDescription", trackInfoDescription);
  outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
  outState.putBoolean("NeedRefreshAction", needRefresh);
  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  outState.putString("StatusText", statusText);
}

/**
 * Builds an empty playlist shell with the same name, policy, modes and class-name id as onCreate
 * and hands it to the manager before sending EXPAND. The four resource arrays to expand from are
 * passed as extras, with SAVE_AFTER_EXPANDING set. The result comes back as PLAYLIST_EXPANDED or
 * ERROR, and the spinner stays until then.
 */
private void expandPlaylist()
  {
  Intent intent = new Intent(
      "com.briritra.hanishakir.Audio584668.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio584668_PlaylistManager.class
      );
  Playlist.PlaylistExpander expander =
      new Playlist.PlaylistExpander(this);
  expander.name = "Audio584668/playlist_1023639_845013_584668";
  expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
  expander.shuffleMode = getShuffleMode();
  expander.repeatMode = getRepeatMode();
  expander.id = this.getClass().getName();
  Audio584668_PlaylistManager.setCurrentPlaylist(expander.build());
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio584668_track_files
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio584668_track_titles
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio584668_track_descriptions
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio584668_track_types
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
      "Audio584668_playlist.json"
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true
      );
  startService(intent);
  showRefreshItem();
  }

/**
 * Exactly one of the two buttons is visible. Pause is shown only when playing is true and the
 * service plays this list; play is shown in every other case.
 */
private void updatePlayPauseButtons(boolean playing)
{
  playing &= isPlayingCurrentPlaylist();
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

/**
 * Transport and mode clicks. Prev and next go to the service only when it plays this list;
 * otherwise they move the local current index and redraw, or show an error when there is no list.
 * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
 */
@Override
public void onClick(View view)
{
  if (view == null)
    return;
  switch (view.getId())
  {
  case R.id.play:
    // Before the service connects, play does nothing.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      Intent intent = new Intent(
          audioService.getPlayAction(),
          null, Audio584668.this,
          audioService.getClass()
          );
      // The local current index is played, or 0 when there is no playlist.
      int i = 0;
      if (playlist != null)
        i = playlist.getCurrentIndex();
      intent.putExtra("com.briritra.hanishakir.extra.TRACK_INDEX", i);
      intent.putExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
      startService(intent);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
    break;
  case R.id.pause:
    if (audioService != null)
    {
      Intent intent = new Intent(
          audioService.getPauseAction(),
          null, Audio584668.this,
          audioService.getClass()
          );
      startService(intent);
    }
    break;
  case R.id.stop:
    if (audioService != null)
    {
      Intent intent = new Intent(
          audioService.getStopAction(),
          null, Audio584668.this,
          audioService.getClass()
          );
      startService(intent);
    }
    break;
  case R.id.prev:
    if (isPlayingCurrentPlaylist())
    {
      Intent intent = new Intent(
          audioService.getPrevAction(),
          null, Audio584668.this,
          audioService.getClass()
          );
      startService(intent);
    }
    else if (playlist != null)
    {
      playlist.previous();
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    break;
  case R.id.next:
    if (isPlayingCurrentPlaylist())
    {
      Intent intent = new Intent(
          audioService.getNextAction(),
          null, Audio584668.this,
          audioService.getClass()
          );
      startService(intent);
    }
    else if (playlist != null)
    {
      playlist.advance(
          Playlist.AdvanceReason.MANUAL
          );
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    break;
  case R.id.indicator_shuffle:
    // Any mode other than SEQUENTIAL counts as on, so the next click turns shuffle off.
    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
        getString(R.string.audio_shuffle_is_on));
    else
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
        getString(R.string.audio_shuffle_is_off));
    break;
  case R.id.indicator_repeat:
    switch (getRepeatMode())
    {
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
    break;
  }
}

/**
 * Sets the mode on the local list and, if the service is connected, on the service's list,
 * shuffling each for SHUFFLE. The mode name is stored under PLAYLIST_MODE so getShuffleMode and
 * later playlist loads pick it up. Menu selections pass a null message, which suppresses the
 * toast.
 */
private void setShuffleMode(Playlist.ShuffleMode mode,
                            String message)
{
  if (playlist != null)
  {
    playlist.shuffleMode = mode;
    if (mode == Playlist.ShuffleMode.SHUFFLE)
      playlist.shuffle();
  }
  Playlist audioPlaylist =
      audioService != null ?
      audioService.getPlaylist() :
      null;
  if (audioPlaylist != null)
  {
    audioPlaylist.shuffleMode = mode;
    if (mode == Playlist.ShuffleMode.SHUFFLE)
    {
      boolean needShuffle;
      // The service list is shuffled a second time only when hasSameItems says it differs from the
      // local one, or when there is no local list.
      if (playlist != null)
        needShuffle = !audioPlaylist.hasSameItems(playlist);
      else
        needShuffle = true;
      if (needShuffle)
        audioPlaylist.shuffle();
    }
  }
  updateShuffleIndicator(mode);
  SharedPreferences prefs = getPrefs();
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
    {
      editor.putString("PLAYLIST_MODE", mode.name());
      editor.commit();
    }
  }
  if (message != null && message.length() > 0)
    showToast(message);
}

/**
 * The service is updated first, then the local list, then the indicator. The mode name is stored
 * under REPEAT_MODE.
 */
private void setRepeatMode(Playlist.RepeatMode mode,
                           String message)
{
  if (audioService != null)
    audioService.setRepeatMode(mode);
  if (playlist != null)
    playlist.repeatMode = mode;
  updateRepeatIndicator(mode);
  SharedPreferences prefs = getPrefs();
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
    {
      editor.putString("REPEAT_MODE", mode.name());
      editor.commit();
    }
  }
  if (message != null && message.length() > 0)
    showToast(message);
}

/**
 * A single Toast is kept and reused, so quick successive mode changes update one message instead
 * of queueing several.
 */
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

/**
 * SEQUENTIAL draws the shuffle icon in tintColor and SHUFFLE keeps the icon but colors it with
 * themeColor. The default branch repeats the off appearance and returns early.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode mode)
{
  ImageButton indicator =
      (ImageButton) findViewById(R.id.indicator_shuffle);
  if (indicator != null)
  {
    int color;
    switch (mode)
    {
    case SEQUENTIAL:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = tintColor;
      break;
    case SHUFFLE:
      color = themeColor;
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
}

/**
 * OFF uses the plain icon in tintColor. ONE_TRACK switches to the repeat-one icon in themeColor,
 * and ALL_TRACKS uses the plain icon in themeColor.
 */
private void updateRepeatIndicator(Playlist.RepeatMode mode)
{
  ImageView indicator =
      (ImageView) findViewById(R.id.indicator_repeat);
  if (indicator != null)
  {
    int color;
    switch (mode)
    {
    case OFF:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = tintColor;
      break;
    case ONE_TRACK:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = themeColor;
      break;
    case ALL_TRACKS:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      // This colorPrimary filter is replaced by the SRC_IN themeColor filter applied after the
      // switch.
      indicator.setColorFilter(
        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      color = themeColor;
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
}

/**
 * Request 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the grant is
 * now present, the saved type and index move on to the storage step; if not, the pending request
 * is dropped. Every request code then goes to super.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
  switch (requestCode)
  {
  case 50:
    if (canWriteSettings())
    {
      // Both values must still be set. A cancel path that cleared them meanwhile stops the chain
      // here.
      if (pendingPermissionType != -1 && pendingTrackIndex != -1)
        requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
    }
    else
    {
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }
  super.onActivityResult(requestCode, resultCode, data);
}

/**
 * First permission step, used when the app may not write system settings. The type and index are
 * stored, and OK opens the system screen for this package with request code 50. Any other button
 * or a cancel clears the pending pair.
 */
private void requestWriteSettingsAndSet(final int type, int trackIndex)
{
  pendingPermissionType = type;
  pendingTrackIndex = trackIndex;
  showConfirmDialog(getString(R.string.write_settings_permission_request),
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
      default:
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    },
    new DialogInterface.OnCancelListener()
    {
    @Override
    public void onCancel(DialogInterface dialog)
    {
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
    }
    );
}

/**
 * Second permission step, which needs WRITE_EXTERNAL_STORAGE. Without it, the runtime request is
 * made directly or after a rationale dialog, with the sound type as request code so
 * onRequestPermissionsResult knows what to set. With it, the sound is set immediately and the
 * pending pair cleared.
 */
private void requestStoragePermissionAndSet(final int type, int trackIndex)
{
  pendingPermissionType = type;
  pendingTrackIndex = trackIndex;
  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
    PackageManager.PERMISSION_GRANTED)
  {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      showConfirmDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          case DialogInterface.BUTTON_POSITIVE:
           ActivityCompat.requestPermissions(Audio584668.this,
             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              pendingPermissionType);
           break;
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        }
        },
        new DialogInterface.OnCancelListener()
        {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        }
        );
    }
    else
     ActivityCompat.requestPermissions(this,
      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
  }
  else
  {
    switch (type)
    {
    case 1:
      setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }
}

/**
 * Both buttons share one listener, which tells them apart by the which argument; a back-press or
 * outside tap goes to the cancel listener.
 */
private void showConfirmDialog(String message,
                               DialogInterface.OnClickListener clickListener,
                               DialogInterface.OnCancelListener cancelListener)
{
 new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, clickListener)
    .setNegativeButton(android.R.string.cancel, clickListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
}

/**
 * Codes 1–3 match the sound types, and the track index comes from pendingTrackIndex because the
 * permission result does not carry it. A sound is set only when the first entry is granted. The
 * pending pair is cleared for every code, including those passed to super.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults)
{
  switch (requestCode)
  {
  case 1:
    if (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED)
      setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    break;
  case 2:
    if (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED)
      setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    break;
  case 3:
    if (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED)
      setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    break;
  default:
    super.onRequestPermissionsResult(requestCode,
      permissions, grantResults);
  }
  pendingPermissionType = -1;
  pendingTrackIndex = -1;
}

/**
 * Binds the audio service unless a binding exists or is pending, and registers the three local
 * receivers. It then refreshes the controls, which show the no-track state until
 * onServiceConnected refreshes them again.
 */
@Override
protected void onStart()
{
  super.onStart();
  playerMode = PodcastPreferences.getPlayerType(this);
  if (!serviceBound && !serviceBinding)
  {
    serviceBinding = true;
    Intent playbackIntent = new Intent(
        "com.briritra.hanishakir.audio.action.START",
        null, Audio584668.this,
        AudioService.class
        );
    playbackIntent.putExtra(
        "com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
    // BIND_AUTO_CREATE creates the service if needed, so the connection arrives even when nothing
    // is playing.
    bindService(playbackIntent, audioServiceConnection, BIND_AUTO_CREATE);
  }
  // The receivers are created only when null; onStop nulls them, so each start registers fresh
  // instances exactly once.
  if (audioServiceReceiver == null)
  {
    final IntentFilter intentFilter =
      new IntentFilter("com.briritra.hanishakir.broadcast.STATE_CHANGED");
    intentFilter.addAction("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
    intentFilter.addAction("com.briritra.hanishakir.broadcast.POSITION_CHANGED");
    intentFilter.addAction("com.briritra.hanishakir.broadcast.TRACK_CHANGED");
    intentFilter.addAction("com.briritra.hanishakir.broadcast.ERROR");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    audioServiceReceiver = new AudioServiceReceiver();
    if (audioServiceReceiver != null)
      broadcastManager.registerReceiver(
          audioServiceReceiver,
          intentFilter
          );
  }
  if (setRingtoneReceiver == null)
  {
    final IntentFilter intentFilter =
      new IntentFilter("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET");
    intentFilter.addAction("com.briritra.hanishakir.SetRingtoneService.ERROR");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    setRingtoneReceiver = new SetRingtoneReceiver();
    if (setRingtoneReceiver != null)
      broadcastManager.registerReceiver(
          setRingtoneReceiver,
          intentFilter
          );
  }
  if (playlistReceiver == null)
  {
    final IntentFilter intentFilter =
      new IntentFilter("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intentFilter.addAction("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intentFilter.addAction("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intentFilter.addAction("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intentFilter.addAction("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.ERROR");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistReceiver = new PlaylistManagerReceiver();
    if (playlistReceiver != null)
      broadcastManager.registerReceiver(
          playlistReceiver,
          intentFilter
          );
  }
  refreshControls();
}

/**
 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
 * cache sync, and unbinds the service. It then unregisters every receiver, mirroring onStart.
 */
@Override
protected void onStop()
{
  super.onStop();
  if (playlistExpandable && !Audio584668_PlaylistManager.isSavingOrExpanding(this))
  {
    savePlaylist();
  }
  if (cacheSyncTask != null)
  {
    cacheSyncTask.cancel(true);
    cacheSyncTask = null;
  }
  if (serviceBound || serviceBinding)
  {
    unbindService(audioServiceConnection);
    serviceBound = false;
    serviceBinding = false;
  }
  if (audioServiceReceiver != null)
  {
    broadcastManager.unregisterReceiver(audioServiceReceiver);
    audioServiceReceiver = null;
  }
  if (setRingtoneReceiver != null)
  {
    broadcastManager.unregisterReceiver(setRingtoneReceiver);
    setRingtoneReceiver = null;
  }
  if (playlistReceiver != null)
  {
    broadcastManager.unregisterReceiver(playlistReceiver);
    playlistReceiver = null;
  }
  // Dropping the cached seek bar stops progressRunnable at its next tick and makes refreshControls
  // look the views up again after restart.
  trackTitleView = null;
  seekBar = null;
  hideRefreshItem();
}

/**
 * Cancels a running track-info fetch and stops the blink timer before the activity goes away.
 * Clearing audioService also ends progressRunnable at its next tick.
 */
@Override
protected void onDestroy()
{
  if (infoTask != null)
  {
    infoTask.cancel(true);
    infoTask = null;
  }
  pendingItem = null;
  audioService = null;
  blinkTimer.stop();
  super.onDestroy();
}

/**
 * Stores the first fully visible row under listIndex in this activity's private preferences, using
 * 0 when no row is fully visible. When a playlist exists, its playback state name and current
 * track are stored too. refreshTrackList scrolls back to listIndex.
 */
private void savePlaybackPosition()
{
  if (layoutManager != null)
  {
    int index =
      layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION)
      index = 0;
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", index);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
}

/**
 * The manager receives this activity's current playlist as its own before the SAVE request. The
 * result arrives as PLAYLIST_SAVED or ERROR.
 */
private void savePlaylist()
{
  Intent intent = new Intent(
      "com.briritra.hanishakir.Audio584668.PlaylistManager.action.SAVE",
      null,
      this,
      Audio584668_PlaylistManager.class
      );
  intent.putExtra("com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
      "Audio584668_playlist.json");
  Audio584668_PlaylistManager.setCurrentPlaylist(playlist);
  startService(intent);
}

/**
 * The group id encodes the action and the item id encodes the track index, which
 * onContextItemSelected decodes. An invalid index or missing playlist leaves the menu empty, and a
 * null item still gets the sound and share entries but no info entry.
 */
@Override
public void onItemContextMenu(ContextMenu menu, int index) {
  if (playlist != null && playlist.isValidIndex(index))
  {
    AudioItem item = playlist.getItem(index);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0,
        R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (ringtoneEnabled && hasPhoneService())
      menu.add(1, index, 0,
          R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(2, index, 0,
          R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(3, index, 0,
          R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(4, index, 0,
          R.string.audio_context_menu_share);
  }
}

@Override
public void onItemClick(int position)
{
  // Negative positions, such as a row that is no longer bound, are ignored.
  if (position < 0)
    return;
  playTrackAt(position);
  getAnalyticsEventName();
  getActivityTitleForAnalytics();
}

/**
 * Item ids other than -1 are track indices from this activity's menus, and the group picks the
 * action. Groups 14/15 play, 16 pauses, 17 stops, 18 resets saved progress, 1–3 set sounds, 4
 * shares, 11–13 and 19 manage the download cache, and 6 shows track info. Cases that break instead
 * of returning reach the final return true, so they still count as handled.
 */
@Override
public boolean onContextItemSelected(MenuItem menuItem)
{

  int id = menuItem.getItemId();
  if (id != -1)
  {
    int index = id;
    switch (menuItem.getGroupId())
    {

      case 14:
      case 15:
        {
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
        }

      // Pause applies only when the service plays this list and the chosen row is its current
      // track; otherwise the event is consumed without effect.
      case 16:
        {
        if (audioService == null || playlist == null)
        {
          return true;
        }
        boolean activeItem =
            playlist.isSameAs(
                audioService.getPlaylist());
        if (!activeItem || !playlist.isCurrentIndex(index))
        {
          return true;
        }
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent pauseIntent = new Intent(
            audioService.getPauseAction(),
            null, Audio584668.this,
            audioService.getClass()
            );
        startService(pauseIntent);
        return true;
        }

      case 17:
        {
        if (audioService == null || playlist == null)
        {
          return true;
        }
        boolean activeItem =
            playlist.isSameAs(
                audioService.getPlaylist());
        if (!activeItem || !playlist.isCurrentIndex(index))
        {
          return true;
        }
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent stopIntent = new Intent(
            audioService.getStopAction(),
            null, Audio584668.this,
            audioService.getClass()
            );
        startService(stopIntent);
        return true;
        }

      // For the playing track, the service seeks to 0 and the cache service's saved progress for
      // its URI is set to 0. For any other track only the saved progress is reset, which needs a
      // bound cache service. Rows are redrawn only when something changed.
      case 18:
        {
        if (audioService == null || playlist == null)
        {
          return true;
        }
        boolean updateAdapter = false;
        boolean activeItem =
            playlist.isSameAs(
                audioService.getPlaylist());
        if (activeItem && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress(
                playlist.getItemUri(index),
                0);
          updateAdapter = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(
              playlist.getItemUri(index),
              0);
          updateAdapter = true;
        }
        if (updateAdapter)
        {
          RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
        }
        return true;
        }

      // If settings may already be written, the storage step runs directly; otherwise the
      // write-settings screen comes first and onActivityResult continues the chain.
      case 1:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
            requestStoragePermissionAndSet(1, index);
          else
            requestWriteSettingsAndSet(1, index);
          return true;
        }
        break;
      case 2:
        if (notificationEnabled)
        {
          if (canWriteSettings())
            requestStoragePermissionAndSet(2, index);
          else
            requestWriteSettingsAndSet(2, index);
          return true;
        }
        break;
      case 3:
        if (alarmEnabled)
        {
          if (canWriteSettings())
            requestStoragePermissionAndSet(3, index);
          else
            requestWriteSettingsAndSet(3, index);
          return true;
        }
        break;
      // Share text comes from buildNowPlayingText for the chosen row. The chooser is started only
      // when an item was found; otherwise a toast explains why.
      case 4:
        if (shareEnabled)
        {
          String title = null;
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              title = buildNowPlayingText(item);
              // When the item yields no text, the share text falls back to the listening_to string
              // filled with the app name.
              if (title.length() == 0)
                title = getString(
                    R.string.listening_to,
                    ActivityUtils.getAppName(this,
                    appNameId)
                    );
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
              Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      // Only cacheable, non-live items qualify. A PLAY intent for AudioService is wrapped in a
      // PendingIntent and handed to the cache layer with the download request. It carries the
      // track index, playlist id, manager prefix, title and a nested PendingIntent for reloading
      // the JSON, so the download can start playback when it finishes.
      case 11:
        if (playlist != null)
        {
          AudioItem item =
            playlist.getItem(index);
          if (item != null && item.isCacheable()
              && !item.type.isLive())
          {
            // PendingIntents that differ only in extras are treated as equal, so each one gets a
            // fresh request code from IdGenerator to keep one track's play request from replacing
            // another's.
            int requestCode = IdGenerator.next();
            // The local variable shadows the field with the same reference, so the extras below
            // read from a fixed list.
            Playlist playlist = this.playlist;
            String title = item.title;
            Intent intent =
                new Intent(
        "com.briritra.hanishakir.audio.action.PLAY",
        null, Audio584668.this,
        AudioService.class
        );
              intent.putExtra(
                  "com.briritra.hanishakir.extra.TRACK_INDEX",
                  index
                  );
      intent.putExtra(
          "com.briritra.hanishakir.extra.PLAYER_TYPE",
          0
          );
            if (playlist != null)
              intent.putExtra(
                  "com.briritra.hanishakir.extra.PLAYLIST_ID",
                  playlist.id
                  );
            intent.putExtra(
                "com.briritra.hanishakir.extra.PLAYLIST_MANAGER_PREFIX",
                Audio584668_PlaylistManager.getActionPrefix()
                );
            if (title != null && !title.isEmpty())
              intent.putExtra(
                  "com.briritra.hanishakir.extra.TITLE", title);
            Intent loadIntent =
                Audio584668_PlaylistManager.createLoadIntent(this,
                "Audio584668_playlist.json");
            intent.putExtra(
                "com.briritra.hanishakir.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                this, IdGenerator.next(), loadIntent, 0)
                );
            PendingIntent pendingIntent =
                PendingIntent.getService(
                this, requestCode, intent, 0);
            // Without a bound cache service, the same request is sent to AudioCacheService as a
            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
            if (pendingIntent != null)
            {
              if (audioCacheService != null)
                audioCacheService.download(item.uri, false, true,
                    pendingIntent);
              else
              {
                Intent downloadIntent =
                    new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra(
                    "com.briritra.hanishakir.extra.FROM_URI",
                    item.uri);
                downloadIntent.putExtra(
                    "com.briritra.hanishakir.extra.AUTOPLAY",
                    true);
                downloadIntent.putExtra(
                    "com.briritra.hanishakir.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                startService(downloadIntent);
              }
            }
            else
            {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                   Toast.LENGTH_LONG).show();
              return true;
            }
          }
            else return true;
          getAnalyticsEventName();
          getActivityTitleForAnalytics();

        }
        break;

      // Plain download: the same cacheable, non-live checks as group 11, but AUTOPLAY is false and
      // no play intent is attached.
      case 12:
        if (playlist != null)
        {
          AudioItem item =
            playlist.getItem(index);
          if (item != null && item.isCacheable()
              && !item.type.isLive())
          {
            if (audioCacheService != null)
              audioCacheService.requestDownload(item.uri);
            else
            {
              Intent downloadIntent =
                  new Intent("com.briritra.hanishakir.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              downloadIntent.putExtra(
                  "com.briritra.hanishakir.extra.FROM_URI",
                  item.uri);
              downloadIntent.putExtra(
                  "com.briritra.hanishakir.extra.AUTOPLAY",
                  false);
              startService(downloadIntent);
            }
          }
          else
            return true;
        }
        break;
      // Cancelling needs the bound cache service; without it nothing is sent.
      case 13:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem item =
            playlist.getItem(index);
          if (item != null)
            audioCacheService.cancelDownload(item.uri);
          else
            return true;
        }
        break;
      // Deleting the cached file goes through the bound service, or through a DELETE intent when
      // none is bound.
      case 19:
        if (playlist != null)
        {
          AudioItem item =
            playlist.getItem(index);
          if (item != null)
          {
            if (audioCacheService != null)
              audioCacheService.deleteFile(item.uri);
            else
            {
              Intent downloadIntent =
                  new Intent("com.briritra.hanishakir.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              downloadIntent.putExtra(
                  "com.briritra.hanishakir.extra.FROM_URI",
                  item.uri);
              startService(downloadIntent);
            }
          }
          else
            return true;
        }
        break;

      // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
      // starts the fetch, so the request also resumes after recreation.
      case 6:
        if (playlist != null)
        {
          AudioItem item =
            playlist.getItem(index);
          if (item != null)
          {
            item.type.isLive();
            pendingItem = item;
            showDialog(DLG_GETTING_TRACK_INFO);
          }
            else return true;
        }
        break;

      default:
        return super.onContextItemSelected(
            menuItem);
    }
    return true;
  }
  else
    return super.onContextItemSelected(menuItem);
}

/**
 * Restores the label to visible after stopping, so a pause that ended mid-blink does not leave the
 * time hidden. Nothing happens before the label has been looked up.
 */
private void stopBlink()
{
  if (blinkTimer != null && currentTimeView != null)
  {
    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }
}

/**
 * The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which triggers expandPlaylist, or
 * ERROR. maxAgeMillis is passed through as MAX_AGE_MILLISECS.
 */
private void loadPlaylist(long maxAgeMillis)
{
  Intent intent = new Intent(
      "com.briritra.hanishakir.Audio584668.PlaylistManager.action.LOAD",
      null,
      this,
      Audio584668_PlaylistManager.class
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.FILENAME",
      "Audio584668_playlist.json"
      );
  intent.putExtra(
      "com.briritra.hanishakir.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis
      );
  startService(intent);
}

/**
 * The adapter is created on the first call and given the new playlist afterwards. The list then
 * scrolls to the saved listIndex. A pending auto-play request runs only if the service is already
 * connected; otherwise onServiceConnected handles it.
 */
private void refreshTrackList()
{
  if (recycler == null)
    return;
  if (recycler.getAdapter() == null)
  {
    recycler.setAdapter(new PlaylistAdapter(
      this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_audio584668
        ));
  }
  else
  {
    PlaylistAdapter adapter =
      (PlaylistAdapter) recycler.getAdapter();
    if (adapter != null)
      adapter.setPlaylist(playlist);
  }
    SharedPreferences settings =
      getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      int index = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  // Delayed auto-play if requested via Intent
  if (playlist != null && audioService != null)
  {
    if (autoPlayTrackIndex >= 0)
    {
      boolean samePlaylist =
          playlist.isSameAs(audioService.getPlaylist());
      // `&&` binds tighter than `||`. Auto-play therefore runs when the service is stopped, or when
      // it is paused on a different list. A service paused on this same list is left alone.
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        playTrackAt(autoPlayTrackIndex);
      // The index is cleared even when the service state blocked playback, so the request is used
      // only once.
      autoPlayTrackIndex = -1;
    }
    else if (autoPlayPending)
    {
      boolean samePlaylist =
          playlist.isSameAs(audioService.getPlaylist());
      // Same rule as above, but playback starts at track 0.
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        playTrackAt(0);
    }
    else
      return;
    autoPlayPending = false;
  }
}

// Hands the loaded playlist to the audio service, keeping its current track where it matches.
private void syncServicePlaylist(Playlist newPlaylist)
{
  if (audioService != null && newPlaylist != null)
  {
    Playlist audioServicePlaylist = audioService.getPlaylist();
    if (audioServicePlaylist != null)
    {
      // Playlist.checkState is called before the service list is compared with the local one.
      Playlist.checkState();
      // Callers assign the new list to the playlist field first, so this compares the service list
      // with the new one. If they match, the service's index is left alone and only its playback
      // state is copied over.
      if (!audioServicePlaylist.matches(playlist))
      {
        // A service list for a different playlist is left untouched, and the method returns
        // without replacing it.
        if (!audioServicePlaylist.isSameAs(newPlaylist))
          return;
        int pos = audioServicePlaylist.getCurrentIndex();
        // The service's index is reused as is when it still points at the playing item. Otherwise
        // the playing item is looked up in the new list, first as an item and then by URI, with -1
        // when nothing is playing or it is not found.
        if (pos == -1 || !AudioItem.areSame(
            audioServicePlaylist.getItem(pos),
            audioService.getCurrentItem()))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            pos = newPlaylist.indexOf(currentItem);
            if (pos == -1)
              pos = newPlaylist.indexOfUri(currentItem.uri);
          }
          else
            pos = -1;
        }
        // An index of -1 or one outside the new list leaves the new list's current index
        // unchanged.
        if (newPlaylist.isValidIndex(pos))
          newPlaylist.setCurrentIndex(pos);
      }
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }
}

/**
 * One preference file holds PLAYLIST_MODE and REPEAT_MODE for this screen.
 */
private SharedPreferences getPrefs()
  {
  return getSharedPreferences(
    "com.briritra.hanishakir.AudioActivity",
    MODE_PRIVATE
    );
  }

/**
 * The stored name defaults to SEQUENTIAL, and valueOf throws on a name that is not a ShuffleMode
 * constant. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object
 * is returned.
 */
private Playlist.ShuffleMode getShuffleMode()
  {
  SharedPreferences prefs = getPrefs();
  Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  if (mode == null)
    {
    if (playlist != null)
      return playlist.shuffleMode;
    if (audioService != null)
      return audioService.getShuffleMode();
    mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
  return mode;
  }

/**
 * Same scheme as getShuffleMode, with REPEAT_MODE and OFF as the default.
 */
private Playlist.RepeatMode getRepeatMode()
  {
  SharedPreferences prefs = getPrefs();
  Playlist.RepeatMode mode =
    prefs != null ?
    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
    null;
  if (mode == null)
    {
    if (playlist != null)
      return playlist.repeatMode;
    if (audioService != null)
      return audioService.getRepeatMode();
    mode = Playlist.RepeatMode.OFF;
    }
  return mode;
  }

/**
 * True when the resource arrays must be expanded by the playlist manager. It decides whether
 * onRestart reloads and onStop saves, and it is saved across recreation.
 */
private boolean playlistExpandable;

/**
 * Checks the submenu entries that match the stored modes each time the menu is about to show. Any
 * shuffle mode other than SEQUENTIAL checks the on entry.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
  MenuItem item = menu.findItem(R.id.shuffle_mode);
  if (item != null)
  {
    SubMenu submenu = item.getSubMenu();
    if (submenu != null)
    {
      item = submenu.findItem(
        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
      if (item != null)
        item.setChecked(true);
    }
  }
  item = menu.findItem(R.id.repeat_mode);
  if (item != null)
  {
    SubMenu submenu = item.getSubMenu();
    if (submenu != null)
    {
      int id;
      switch (getRepeatMode())
      {
      case OFF:
      default:
        id = R.id.repeat_mode_off;
        break;
      case ONE_TRACK:
        id = R.id.repeat_mode_single;
        break;
      case ALL_TRACKS:
        id = R.id.repeat_mode_all;
        break;
      }
      item = submenu.findItem(id);
      if (item != null)
        item.setChecked(true);
    }
  }
  return super.onPrepareOptionsMenu(menu);
}

/**
 * Keeps the share action always visible when enabled, and keeps the refresh item only for
 * expandable playlists. A spinner request made before the menu existed is applied here. The
 * three-argument super call is a helper in AndromoActivity.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
  MenuInflater menuInflater = getMenuInflater();
  menuInflater.inflate(R.menu.audio_list_options_menu, menu);
  if (shareMenuVisible)
  {
    MenuItem share = menu.findItem(R.id.share);
    if (share != null)
    {
      share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (share != null)
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
  }
  else
    menu.removeItem(R.id.share);
  if (needRefresh)
  {
    refreshItem = menu.findItem(R.id.refresh);
    if (progressWhenReady)
      showRefreshItem();
  }
  else
  {
    refreshItem = null;
    menu.removeItem(R.id.refresh);
  }
  return super.onCreateOptionsMenu(
      menuInflater, menu, false);
}

/**
 * Menu items handled here set consumed so super is skipped. The shuffle items and the repeat items
 * without a playlist leave consumed false, so super.onOptionsItemSelected also sees them.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
  boolean consumed = false;
  switch (item.getItemId())
  {
  case R.id.stop:
    if (audioService != null)
    {
      Intent intent = new Intent(
          audioService.getStopAction(),
          null,
          Audio584668.this,
          audioService.getClass()
          );
      startService(intent);
    }
    consumed = true;
    break;
  case R.id.refresh:
    // The scroll position is saved before expanding so the rebuilt list can scroll back to it.
    savePlaybackPosition();
    expandPlaylist();
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    consumed = true;
    break;
  case R.id.goto_current_track:
    consumed = true;
    // Scrolling is only attempted for a valid current index; otherwise a toast says there is no
    // current track.
    if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
      layoutManager.scrollToPosition(playlist.getCurrentIndex());
    else
      Toast.makeText(this,
        R.string.no_current_track,
        Toast.LENGTH_LONG).show();
    break;
  // With a service track, its title is wrapped in listening_to, and a no_track or empty title
  // becomes empty text. For a stream a space and the URI are appended. Without a service track the
  // local current item is described by buildNowPlayingText. Empty text finally falls back to
  // listening_to with the app name.
  case R.id.share:
    {
    consumed = true;
    AudioItem currentItem;
    String title;
    if (audioService != null && audioService.hasTrack())
      {
      title = audioService.getTrackTitle();
      if (title == null ||
        title.length() == 0 ||
        title.equals(getString(R.string.no_track)))
        title = "";
      else
        title = getString(R.string.listening_to, title);
      currentItem = audioService.getCurrentItem();
      if (currentItem != null && currentItem.isStream())
        {
        if (title.length() > 0)
          title += " ";
        title = title + currentItem.uri;
        }
      }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
      title = buildNowPlayingText(playlist.getCurrentItem());
      }
    else
      title = "";
    if (title.length() == 0)
      title = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, title);
    startActivity(intent);
    break;
    }
  case R.id.shuffle_mode_off:
    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    break;
  case R.id.shuffle_mode_on:
    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    break;
  case R.id.repeat_mode_off:
    if (playlist != null)
    {
      setRepeatMode(Playlist.RepeatMode.OFF, null);
      consumed = true;
    }
    break;
  case R.id.repeat_mode_single:
    if (playlist != null)
    {
      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      consumed = true;
    }
    break;
  case R.id.repeat_mode_all:
    if (playlist != null)
    {
      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      consumed = true;
    }
    break;
  }
  if (!consumed)
  {
    if (super.onOptionsItemSelected(item))
      return true;
    else
      return false;
  }
  else
    return true;
}

/**
 * Builds "title (album, artist, year)" from the non-empty parts and wraps it in listening_to. For
 * example title T, no album, artist A and year Y give "T (A, Y)", and a stream item gets " " plus
 * its URI appended. Without a title the URI alone is used. A null item or one with neither title
 * nor URI returns an empty string, which callers use to pick their own fallback.
 */
private String buildNowPlayingText(AudioItem item)
{
  String info = "";
  if (item != null)
  {
    String title = item.title,
      album = item.album,
      artist = item.artist,
      year = item.year,
      url = item.uri;
    if (title != null && title.length() > 0)
    {
      boolean
        hasAlbum = album != null && album.length() > 0,
        hasArtist = artist != null && artist.length() > 0,
        hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear)
      {
        info = title + " (";
        if (hasAlbum)
        {
          info += album;
          if (hasArtist)
            info += ", " + artist;
          if (hasYear)
            info += ", " + year;
        }
        else if (hasArtist)
        {
          info += artist;
          if (hasYear)
            info += ", " + year;
        }
        else if (hasYear)
          info += year;
        info += ")";
      }
      else
        info = title;
      if (item.isStream())
      {
        if (info.length() > 0)
          info += " ";
        info += url;
      }
    }
    else if (url != null && url.length() > 0)
      info = item.uri;
  }
  return info.length() > 0 ? getString(R.string.listening_to, info) : info;
}

/**
 * With real stream info, the dialog title gets two line breaks and the server's song title when
 * that is non-empty. The shoutcast text lists online or offline status (non-zero streamStatus
 * counts as online), current and unique listeners, peak, maximum and bitrate, one per line. With
 * empty info only the item title is kept. Artist, album and year are always cleared, and the
 * description comes from the item.
 */
private void setTrackInfo(
    AudioItem item,
    TrackInfo2 info
    )
{
  String shoutcast;
  // The comparison is by reference, so only the shared empty instance itself counts as no info.
  if (info != null && info != TrackInfo2.empty())
  {
    String lineBreak = System.getProperty("line.separator");
    boolean
      hasServerName = info.getSongTitle().length() > 0;
    trackInfoTitle = item.title;
    if (hasServerName)
      trackInfoTitle +=
          lineBreak + lineBreak + info.getSongTitle();
    shoutcast =
    getString(
        info.streamStatus != 0 ?
        R.string.metadata_status_online :
        R.string.metadata_status_offline
        )
        + lineBreak
        + getString(
          R.string.metadata_current_listeners,
          info.currentListeners,
          info.uniqueListeners
          )
        + lineBreak
        + getString(
          R.string.metadata_peak_listeners,
          info.peakListeners
          )
        + lineBreak
        + getString(
          R.string.metadata_max_listeners,
          info.maxListeners
          )
        + lineBreak
        + getString(
          R.string.metadata_bitrate,
          info.bitrate
          );
  }
  else
  {
    trackInfoTitle = item.title;
    shoutcast = "";
  }
  trackInfoShoutcast = shoutcast;
  trackInfoArtist = "";
  trackInfoAlbum = "";
  trackInfoYear = "";
  trackInfoDescription = item.description;
}

/**
 * The track-info helpers' hooks: the request is done, the dialog's saved scroll starts again, and
 * an open dialog view goes back to its top. onPrepareDialog fills the dialog from the fields.
 */
void resetTrackInfo()
{
  infoTask = null;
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
 * Clears the request state immediately. The UI work is posted to the handler, which was created
 * with the activity on its main thread, so task callbacks can call this from any thread. The
 * posted work swaps the progress dialog for the info dialog with the scroll reset to the top.
 */
void showTrackInfo(
    final AudioItem item,
    final TrackInfo2 info
    )
{
  infoTask = null;
  pendingItem = null;
  if (handler != null)
    handler.post(
      new Runnable()
      {
      @Override
      public void run()
        {
        removeDialog(DLG_GETTING_TRACK_INFO);
        setTrackInfo(item, info);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DLG_TRACK_INFO);
        isNewHtml(item.uri);
        }
      }
      );
}

/**
 * True while the info dialog is open; OK and cancel clear it. It is saved in the instance state
 * and makes onCreate load the playlist with a zero maximum age.
 */
boolean showingTrackInfo;

/**
 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
 * onSaveInstanceState can read its scroll. Cancelling the progress dialog cancels a running fetch
 * and removes the dialog so it is not restored later.
 */
@Override
protected Dialog onCreateDialog(int id)
{
  Dialog dialog;
  switch (id)
  {

  case DLG_TRACK_INFO:
    trackInfoView =
      LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener()
          {

          @Override
          public void onClick(DialogInterface dlg, int id)
              {
              showingTrackInfo = false;
              }
          }
          )
        .setOnCancelListener(
          new DialogInterface.OnCancelListener()
          {

          @Override
          public void onCancel(DialogInterface dlg)
              {
              showingTrackInfo = false;
              }

          }
          )
        .create();
      break;

  case DLG_GETTING_TRACK_INFO:
    ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(
         getString(R.string.getting_track_info)
         );
    progressDialog.setIndeterminate(true);
    progressDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener()
          {

          @Override
          public void onCancel(DialogInterface dlg)
              {
              // With no task running, a cancel only closes the dialog and leaves pendingItem as it
              // is.
              if (infoTask != null)
                {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(DLG_GETTING_TRACK_INFO);
                }
              }
          }
          );
    dialog = progressDialog;
    break;

  default:
    dialog = super.onCreateDialog(id);
  }
  return dialog;
}

/**
 * Runs before every display of a managed dialog. Each info section's heading, line and text are
 * shown only when its field is non-empty. Preparing the progress dialog is what starts the
 * track-info request for pendingItem.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
  super.onPrepareDialog(id, dialog);
  switch (id) {
    case DLG_TRACK_INFO: {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(
            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle :
              getString(R.string.track_has_no_title));
        }
        View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
          if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
          if (artistLineView != null) artistLineView.setVisibility(View.GONE);
          if (artistView != null) artistView.setVisibility(View.GONE);
        }
        View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeaderView != null) albumHeaderView.setVisibility(View.VISIBLE);
          if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeaderView != null) albumHeaderView.setVisibility(View.GONE);
          if (albumLineView != null) albumLineView.setVisibility(View.GONE);
          if (albumView != null) albumView.setVisibility(View.GONE);
        }
        View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeaderView != null) yearHeaderView.setVisibility(View.VISIBLE);
          if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeaderView != null) yearHeaderView.setVisibility(View.GONE);
          if (yearLineView != null) yearLineView.setVisibility(View.GONE);
          if (yearView != null) yearView.setVisibility(View.GONE);
        }
        View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.GONE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
        }
        View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeaderView != null) descriptionHeaderView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description has been laid out, letting
            // the restored offset reach into the new content.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                new Runnable() {

                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                  }
                }
                );
            }
          }
        }
        else {
          if (descriptionHeaderView != null) descriptionHeaderView.setVisibility(View.GONE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
          if (descriptionView != null) descriptionView.setVisibility(View.GONE);
        }
      }
    }
    break;

    // Live items fetch stream metadata with MetadataFetchTask unless their URL equals
    // lastBad7Html, in which case empty info is shown at once. Assets are read from the app's
    // assets with AssetInfoTask, and other URIs with HttpTrackInfoTask. Each task reports to a
    // callback bound to the item.
    case DLG_GETTING_TRACK_INFO:
    {
      if (pendingItem != null)
      {
        if (pendingItem.type.isLive())
        {
          if (isNewHtml(pendingItem.uri))
          {
            AudioItem item = pendingItem;
            pendingItem = item;
            MetadataFetchTask.ProgressListener callback = new Audio584668$16(this, item);
            MetadataFetchTask task = new MetadataFetchTask(callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
          }
          else
            showTrackInfo(pendingItem, TrackInfo2.empty());
        }
        else
        {
        AudioItem item = pendingItem;
        pendingItem = item;
        TrackInfoListener callback = new Audio584668$17(this, item);
          if (item.isAsset())
          {
          AssetInfoTask task = new AssetInfoTask(callback);
          infoTask = task;
          try
          {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; a null or empty
            // folder leaves the uri alone.
            if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
            task.execute(new AssetFileDescriptor[]{descriptor});
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the request state is cleared and the failure is
            // reported through a posted runnable instead of a task.
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) handler.post(new Audio584668$18(this, item));
            }
          }
        else
        {
        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
        infoTask = task;
        task.execute(new String[]{item.uri});
        }
        }
      }
      else if (handler != null)
        handler.post(new Audio584668$19(this));
    }
  }
}

/**
 * Compared against stream URLs in isNewHtml and saved in the instance state. It is volatile so a
 * write from a task thread is seen by the main thread.
 */
volatile String lastBad7Html;

/**
 * A null URL gives false, and so does one equal to lastBad7Html; any other URL gives true.
 */
private boolean isNewHtml(String url)
{
  return url != null && !url.equals(lastBad7Html);
}

@Override
protected void onUserLeaveHint()
  {
  }

/**
 * A color of -1 derives themeColor from the primary color of the toolbar_theme attribute's theme,
 * keeping the old value when the attribute is absent. Any other color is used as is. tintColor
 * starts as themeColor and becomes that theme's secondary color when the attribute exists.
 * Transport buttons, title and times get themeColor, and the shuffle and repeat indicators get
 * tintColor until their update methods recolor them by mode.
 */
private void applyThemeColors(int color)
  {
  if (color == -1)
    {
    color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (color != 0)
      themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, color));
    }
  else
    themeColor = color;
  tintColor = themeColor;
  color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
  if (color != 0)
    tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, color), themeColor);
  ImageView imageView;
  imageView = (ImageView) findViewById(R.id.play);
  if (imageView != null)
    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  imageView = (ImageView) findViewById(R.id.pause);
  if (imageView != null)
    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  TextView textView;
  textView = (TextView) findViewById(R.id.track_title);
  if (textView != null)
    textView.setTextColor(themeColor);
  textView = (TextView) findViewById(R.id.time_current);
  if (textView != null)
    textView.setTextColor(themeColor);
  imageView = (ImageView) findViewById(R.id.prev);
  if (imageView != null)
    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  imageView = (ImageView) findViewById(R.id.next);
  if (imageView != null)
    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  imageView = (ImageView) findViewById(R.id.indicator_shuffle);
  if (imageView != null)
    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  imageView = (ImageView) findViewById(R.id.indicator_repeat);
  if (imageView != null)
    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  textView = (TextView) findViewById(R.id.time_total);
  if (textView != null)
    textView.setTextColor(themeColor);
  }

private LocalBroadcastManager broadcastManager;

/**
 * Checks in order that external storage is mounted ("mounted" is the value of
 * Environment.MEDIA_MOUNTED), that the item is not a live stream, and that a ringtone is not
 * requested on a device without phone service. Each failed check shows a toast and returns.
 * Otherwise SetRingtoneService gets the item, playlist folder and type.
 */
private void setRingtoneForItem(int index, int type) {
  if (!"mounted".equals(Environment.getExternalStorageState())) {
    Toast.makeText(
            this,
            getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)
            ),
            Toast.LENGTH_LONG).show();
    return;
  }
  if (playlist != null) {
    AudioItem item = playlist.isValidIndex(index) ?
            playlist.getItem(index) :
            null;
    if (item != null) {
      if (item.type.isLive()) {
        Toast.makeText(
                this,
                getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(type)
                ),
                Toast.LENGTH_LONG).show();
        return;
      }
      if (!hasPhoneService() &&
              type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
        return;
      }
      Intent intent = new Intent(Audio584668.this, SetRingtoneService.class);
      intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.briritra.hanishakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.briritra.hanishakir.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
    }
  } else
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}

/**
 * Callers pass only the three RingtoneManager types used here; any other value throws.
 */
private String getRingtoneTypeLabel(int type)
  {
  switch (type)
    {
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
 * Every broadcast is dropped unless the service plays this list. STATE_CHANGED updates the
 * buttons, bar, blink and title for the new state and then redraws the rows, whose per-track
 * indicators depend on it. POSITION_CHANGED moves the bar, and ERROR shows its message in the
 * title line.
 */
public class AudioServiceReceiver
    extends BroadcastReceiver
{

  @Override
  public void onReceive(Context context, Intent intent)
    {
    String action = intent.getAction();
    if (!isPlayingCurrentPlaylist())
        {
        return;
        }
    if ("com.briritra.hanishakir.broadcast.STATE_CHANGED".equals(action))
      {
      String stateName = intent.getStringExtra("com.briritra.hanishakir.extra.STATE");
      intent.getIntExtra("com.briritra.hanishakir.extra.PLAYER_TYPE", 0);
      // The STATE extra must hold the exact name of a PlaybackState constant; valueOf throws for
      // anything else, including a missing extra.
      switch (AudioService.PlaybackState.valueOf(stateName))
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
      case Playing:
        // refreshControls reads duration and position again and restarts the one-second polling.
        refreshControls();
        updatePlayPauseButtons(true);
        stopBlink();
        break;
      case Paused:
        updatePlayPauseButtons(false);
        if (blinkTimer != null)
          blinkTimer.start();
        break;
      case Stopped:
        if (seekBar == null)
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
          seekBar.setProgress(0);
        setCurrentTimeText("0:00");
        updatePlayPauseButtons(false);
        stopBlink();
        // On stop, a real title is replaced with blank text, while no_track is left in place.
        if (statusText != null &&
            !statusText.equals(getString(R.string.no_track)))
          setTrackTitle("");
        break;
      default:
        break;
        }
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      }
    else if ("com.briritra.hanishakir.broadcast.POSITION_CHANGED".equals(action))
      {
      if (seekBar != null)
        {
        int pos = intent.getIntExtra(
          "com.briritra.hanishakir.extra.SEEK_POSITION",
          0
          );
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.format(pos));
        }
      }
    else if ("com.briritra.hanishakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      // Empty text becomes no_track. Non-empty text is blanked when the service is stopped while a
      // real title is still shown, matching the stop handling above.
      String text = intent.getStringExtra("com.briritra.hanishakir.extra.NOW_PLAYING_TEXT");
      if (text == null || text.length() == 0)
        text = getString(R.string.no_track);
      else if (audioService != null &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
          statusText != null &&
          !statusText.equals(getString(R.string.no_track)))
        text = "";
      setTrackTitle(text);
      }
    else if ("com.briritra.hanishakir.broadcast.TRACK_CHANGED".equals(action))
      {

      }
    else if ("com.briritra.hanishakir.broadcast.ERROR".equals(action))
      {
      String message = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
      if (message != null)
        setTrackTitle(message);
      }
    }
}

/**
 * A background pass that brings the cache service's records for each playlist item in line with
 * the files on disk and, when the service is connected, with the player's current item. It returns
 * whether anything changed, and onPostExecute then redraws the rows unless cancelled. Cancellation
 * is checked before each item.
 */
final class CacheSyncTask
  extends AsyncTask
{

Audio584668 owner;

@Override
protected Object doInBackground(Object[] params)
  {
  boolean updateAdapter = false;
  if (owner.playlist != null && owner.audioCacheService != null)
  {
  // Storage and network availability are read once for the whole pass.
  boolean storageCache = NetworkUtils.isStorageAvailable();
  boolean queueCache = NetworkUtils.isNetworkAvailable();
  AudioItem currentItem;
  if (owner.audioService != null)
    {
    boolean sameList =
        owner.playlist.isSameAs(
            owner.audioService.getPlaylist());
    if (sameList)
      currentItem = owner.audioService.getCurrentItem();
    else
      currentItem = AudioItem.empty();
    int numItems = owner.playlist.size();
    AudioItem item;
    for (int i = 0; i < numItems; ++i) {
      if (isCancelled())
        break;
      item = owner.playlist.getItem(i);
      if (item == null)
        continue;
      String download = item.uri;
      boolean isCurrentItem = item.isSameAs(currentItem);
      if (owner.audioCacheService.isTracked(download))
      {
      AudioCacheService cacheService = owner.audioCacheService;
      CacheItem cacheItem = cacheService.getCacheItem(download);
      // A downloaded flag whose file is missing, or whose storage is unavailable, is cleared. A
      // DOWNLOADED state without the flag gets the flag if the file exists, or is reset to NONE
      // otherwise.
      if (cacheItem.downloaded)
      {
        boolean available =
          storageCache &&
          cacheService != null &&
          cacheItem.fileName != null &&
          cacheItem.fileName.length() > 0 &&
          (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
        if (!available)
        {
          cacheService.setDownloaded(download, false);
          updateAdapter = true;
        }
      }
      else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
      {
        boolean available =
          storageCache &&
          cacheService != null &&
          cacheItem.fileName != null &&
          cacheItem.fileName.length() > 0 &&
          (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
        if (available)
          cacheService.setDownloaded(download, true);
        else
          cacheService.setStatus(download, CacheItem.CacheState.NONE);
        updateAdapter = true;
      }
      CacheItem.CacheState status = cacheItem.state;
      // Queued items are asked for again only when the network is up. A PLAYING or STREAMING mark
      // on any row other than the service's current track becomes STOPPED.
      if (queueCache && status == CacheItem.CacheState.QUEUED)
      {
        if (item.isCacheable() && !item.type.isLive())
          cacheService.requestDownload(item.uri);
      }
      else if (status == CacheItem.CacheState.PLAYING ||
        status == CacheItem.CacheState.STREAMING)
      {
        if (!sameList || !isCurrentItem)
        {
          cacheService.setStatus(download, CacheItem.CacheState.STOPPED);
          updateAdapter = true;
        }
      }
      }
      // The current track takes STREAMING, PLAYING or PAUSED from the service; this runs whether
      // or not the item is tracked.
      if (sameList && isCurrentItem)
      {
        if (owner.audioService.isPlaying())
        {
          if (owner.audioService.isStreaming())
            owner.audioCacheService.setStatus(download, CacheItem.CacheState.STREAMING);
          else
            owner.audioCacheService.setStatus(download, CacheItem.CacheState.PLAYING);
          updateAdapter = true;
        }
        else if (owner.audioService.isPaused())
        {
          owner.audioCacheService.setStatus(download, CacheItem.CacheState.PAUSED);
          updateAdapter = true;
        }
      }
    }
    }
  else
    {
    int numItems = owner.playlist.size();
    AudioItem item;
    for (int i = 0; i < numItems; ++i) {
      if (isCancelled())
        break;
      item = owner.playlist.getItem(i);
      if (item == null)
        continue;
      String download = item.uri;
      if (owner.audioCacheService.isTracked(download))
      {
      AudioCacheService cacheService = owner.audioCacheService;
      CacheItem cacheItem = cacheService.getCacheItem(download);
      if (cacheItem.downloaded)
      {
        boolean available =
          storageCache &&
          cacheService != null &&
          cacheItem.fileName != null &&
          cacheItem.fileName.length() > 0 &&
          (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
        if (!available)
        {
          cacheService.setDownloaded(download, false);
          updateAdapter = true;
        }
      }
      else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
      {
        boolean available =
          storageCache &&
          cacheService != null &&
          cacheItem.fileName != null &&
          cacheItem.fileName.length() > 0 &&
          (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
        if (available)
          cacheService.setDownloaded(download, true);
        else
          cacheService.setStatus(download, CacheItem.CacheState.NONE);
        updateAdapter = true;
      }
      }
      }
    }
  }
  return updateAdapter;
  }

@Override
protected void onCancelled()
  {
  }

@Override
protected void onPostExecute(Object result)
  {
  Boolean update = (Boolean) result;
  if (!this.isCancelled() && update && owner.recycler != null)
    {
    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
    if (adapter != null)
      adapter.notifyDataSetChanged();
    }
  }
}

/**
 * On connect, the service comes from the binder's reference and the controls refresh, blinking if
 * this list is paused. A service with no list gets this one. One holding the same playlist becomes
 * the source of truth: the activity adopts its object and points the adapter at it. Pending
 * auto-play then runs and the mode indicators are redrawn.
 */
private ServiceConnection audioServiceConnection =
  new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
      {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshControls();
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
        if (blinkTimer != null)
          blinkTimer.start();
        }
      if (playlist != null && audioService != null)
        {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
          {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          }
        else if (playlist.isSameAs(audioServicePlaylist))
          {
          // From here the activity and the service share one Playlist object, so index and mode
          // changes made through either are seen by both.
          playlist = audioServicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(audioServicePlaylist);
          }
        if (autoPlayTrackIndex >= 0)
          {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          }
        else if (autoPlayPending)
          {
          playTrackAt(0);
          autoPlayPending = false;
          }
        }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      }

    // Only the bound flag is cleared; audioService stays set, and playTrackAt rebinds in that
    // case.
    @Override
    public void onServiceDisconnected(ComponentName name)
      {
      serviceBound = false;
      }
    };

/**
 * On connect, the cache service switches to the shared cache file and then merges this screen's
 * own cache file into it.
 */
private ServiceConnection audioCacheServiceConnection =
  new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName className,
                             IBinder service)
      {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Audio584668_cache.dat");
      }

    @Override
    public void onServiceDisconnected(ComponentName name)
      {
      cacheBound = false;
      audioCacheApi = null;
      }
    };

/**
 * Both result actions are recognized but handled with no further action.
 */
public class SetRingtoneReceiver
  extends BroadcastReceiver
{

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.briritra.hanishakir.SetRingtoneService.RINGTONE_SET".equals(action))
    {
    }
    else if ("com.briritra.hanishakir.SetRingtoneService.ERROR".equals(action))
    {
    }
  }
}

/**
 * LOADED and EXPANDED both adopt the manager's current playlist, keep the repeat and shuffle modes
 * read from preferences, sync it into the service and rebuild the rows. LOADED also saves the list
 * and refreshes the controls. NOT_LOADED triggers an expansion, and both EXPANDED and
 * ERROR_EXPANDING hide the spinner.
 */
public class PlaylistManagerReceiver
    extends BroadcastReceiver
{

@Override
public void onReceive(
    Context context,
    Intent intent)
  {
  String action = intent.getAction();
  if ("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
    // Computed before playlist is replaced, so it compares the service list with the old local
    // list. A service with no list also counts as in use.
    boolean playlistInUse = audioService != null &&
        (
        audioService.getPlaylist() == null ||
        audioService.getPlaylist().isSameAs(playlist)
        );
    // The modes are read before the assignment so the new list keeps the user's current settings
    // instead of the ones it was built or saved with.
    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
    Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
    Playlist newPlaylist = Audio584668_PlaylistManager.getCurrentPlaylist();
    if (newPlaylist != null)
    {
      playlist = newPlaylist;
      playlist.repeatMode = oldRepeatMode;
      playlist.shuffleMode = oldShuffleMode;
      syncServicePlaylist(playlist);
      refreshTrackList();
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      savePlaylist();
      if (playlistInUse)
        {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        }
      refreshControls();
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
        if (blinkTimer != null)
          blinkTimer.start();
        }
    }
    }
  else if ("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
    expandPlaylist();
    }
  else if ("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
    boolean playlistInUse = audioService != null &&
        (
        audioService.getPlaylist() == null ||
        audioService.getPlaylist().isSameAs(playlist)
        );
    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
    Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
    Playlist newPlaylist = Audio584668_PlaylistManager.getCurrentPlaylist();
    if (newPlaylist != null)
    {
      playlist = newPlaylist;
      playlist.repeatMode = oldRepeatMode;
      playlist.shuffleMode = oldShuffleMode;
      syncServicePlaylist(playlist);
      refreshTrackList();
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      if (playlistInUse)
        {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        }
    }
    hideRefreshItem();
    }
  else if ("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    {
    }
  else if ("com.briritra.hanishakir.Audio584668.PlaylistManager.broadcast.ERROR".equals(action))
    {
    String statusName =
        intent.getStringExtra("com.briritra.hanishakir.PlaylistManager.extra.STATUS");
    if (statusName != null)
      {
      // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
      PlaylistStatus status = PlaylistStatus.valueOf(statusName);
      switch (status)
        {
      case ERROR_LOADING:
        break;
      case ERROR_SAVING:
        break;
      case ERROR_EXPANDING:
        hideRefreshItem();
        break;
      default:
        break;
        }
      }
    }
  }
}

public class AudioCacheServiceReceiver
    extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}

@Override
protected void setContentView()
{
  setContentView(R.layout.audio_main);
}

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
protected String getActivityTypeForAnalytics()
  {
  return "Audio";
  }

/**
 * Builds "audio_event" by lower-casing the type name and appending the suffix.
 */
private static String getAnalyticsEventName()
  {
  return "Audio".toLowerCase() + "_event";
  }

@Override
protected String getActivityTitleForAnalytics()
  {
  return getString(R.string.Audio584668_activity_title);
  }

@Override
protected boolean isToolbarEnabled() {
  return true;
}

@Override
protected boolean getHandleCustomWindowColor()
  {
  return false;
  }

/**
 * A bgColor of -1 leaves the controls bar as it is. fgColor goes to applyThemeColors, where -1
 * again means derive the colors from the theme.
 */
@Override
protected void onToolbarSwatchReady(int bgColor, int fgColor)
  {
  if (bgColor != -1)
    {
    toolbarColor = bgColor;
    LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
    if (bar != null)
      bar.setBackgroundColor(toolbarColor);
    }
  applyThemeColors(fgColor);
  }

@Override
public void onDelayedAdLoad()
  {
  super.onDelayedAdLoad();
  AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

@Override
protected boolean isParentReachable()
{
  return helper.isReachable(this, "material");
}

/**
 * Created when the activity object is constructed, on the main thread, so posted runnables run
 * there.
 */
private final Handler handler = new Handler();

@Override
public void onBackPressed()
{
  super.onBackPressed();
}

/**
 * Filled by setTrackInfo, shown by onPrepareDialog and carried through onSaveInstanceState and
 * onCreate.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

/**
 * Saved scroll offset of the info dialog's description; showTrackInfo and updateTrackInfoViews
 * reset it to 0.
 */
int trackInfoScrollY;

/**
 * The running track-info request. It is cancelled when the progress dialog is cancelled and in
 * onDestroy.
 */
TrackInfoTask infoTask;

/**
 * The item whose info is being fetched. If it is non-null at recreation, onCreate restores it and
 * the re-prepared progress dialog starts the fetch again.
 */
AudioItem pendingItem;

private View trackInfoView;

}
