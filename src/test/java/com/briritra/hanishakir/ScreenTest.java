/*
 * Runs every test once per class in Start.SCREENS, each on a screen opened from the launcher after
 * a fresh device setup, with the AudioService bound for that test. Expected titles, files and
 * descriptions come from the screen's own string arrays, so the same assertions hold for every
 * screen. The helpers click views, tap rows and wait through Host.runUntil until the service or
 * the views reach the asserted state. Dialog contents are compared as their visible texts joined
 * by newlines.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The nine jobs of every audio screen, each opened from the launcher and used as a user would.
 * Every screen's list starts with a bundled tone, a remote song and the live stream; some end with
 * a podcast feed, which the screen's manager expands into the media server's episodes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The first element is only the display name ({0}), e.g. "Audio584653"; the second becomes the
     * type field.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : Start.SCREENS) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    final Class<? extends Activity> type;
    Context app;
    ActivityController<? extends Activity> controller;
    Activity screen;
    /**
     * The instance Host.bindable hands out for this test; tests read playback state from it
     * directly as well as from the views.
     */
    AudioService service;

    public ScreenTest(String name, Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepareDevice();
        service = Host.bindable(AudioService.class);
        controller = Host.openFromLauncher(type);
        screen = controller.get();
    }

    @After
    public void close() throws Exception {
        // Runs after every test, failed ones included, so each test starts again from
        // prepareDevice.
        Host.endProcess();
    }

    String[] array(String name) {
        // Resource names join the screen's simple name and the key, e.g.
        // "Audio584653_track_titles"; a screen without that array makes getIdentifier return 0 and
        // getStringArray throw, failing the test.
        return app.getResources().getStringArray(app.getResources().getIdentifier(type.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    /**
     * Only screens whose types array holds "feed" list the media server's episodes and carry the
     * refresh menu item.
     */
    boolean hasFeed() {
        return Arrays.asList(array("types")).contains("feed");
    }

    List<String> rowTitles() throws Exception {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Host.row gives the view laid out at that adapter position; its row_title is what the
            // user sees.
            titles.add(((TextView) Host.row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The condition is already true; runUntil is called for the pending work it lets run, so
        // the click's effects are visible to the next assertion.
        Host.runUntil(() -> true);
    }

    void playRow(int position, String title) throws Exception {
        Host.row(screen, position).performClick();
        // isPlaying alone would also hold for a track still playing from before, so the title must
        // match too.
        assertTrue(Host.runUntil(() -> service.isPlaying() && title.equals(service.getTrackTitle())));
    }

    static String dialogText(Dialog dialog) {
        return String.join("\n", Host.visibleTexts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void showsItsPlaylistAndRefreshesIt() throws Exception {
        // Expected rows are the array titles in order with the feed entries dropped, followed by
        // the feed's four episodes, which take the place of the feed row itself.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < array("types").length; i++) {
            if (!array("types")[i].equals("feed")) {
                expected.add(array("titles")[i]);
            }
        }
        if (hasFeed()) {
            expected.addAll(Arrays.asList("episode-1", "episode-2", "song-a", "song-b"));
        }
        assertEquals(expected, rowTitles());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertEquals(hasFeed(), menu.findItem(R.id.refresh) != null);
        if (hasFeed()) {
            Host.chooseFromOptionsMenu(screen, R.id.refresh);
            // While the refresh runs the item carries an action view; it is back to null when the
            // reload ends, and the reload must not add or duplicate rows.
            assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
            assertTrue(Host.runUntil(() -> MenuItemCompat.getActionView(menu.findItem(R.id.refresh)) == null));
            assertEquals(expected, rowTitles());
        }
    }

    @Test
    public void playsATappedTrackWithItsControls() throws Exception {
        String tone = array("titles")[0];
        playRow(0, tone);
        assertEquals(tone, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The bundled tone lasts two seconds, shown as m:ss.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, Host.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, Host.row(screen, 1).findViewById(R.id.row_state).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) with 1000 ms, so the service
        // seeks to 1000 and the current time reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Host.runUntil(() -> true);
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Paused, time_current blinks: two samples 500 ms apart must differ in visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(blink, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming leaves the time visible whatever blink phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        // next moves from row 0 to row 1 and prev back to row 0, each confirmed by the service's
        // title.
        click(R.id.next);
        assertTrue(Host.runUntil(() -> service.isPlaying() && array("titles")[1].equals(service.getTrackTitle())));
        assertEquals(array("titles")[1], text(R.id.track_title));
        click(R.id.prev);
        assertTrue(Host.runUntil(() -> service.isPlaying() && tone.equals(service.getTrackTitle())));

        // Paused, then left: the time of the closed screen blinks no more.
        click(R.id.pause);
        controller.pause().stop().destroy();
        // The view of the destroyed screen is still held in time, so its visibility can be sampled
        // after the screen is gone.
        int left = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(left, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreToastedTintedAndKept() throws Exception {
        ImageButton play = screen.findViewById(R.id.play);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // An indicator that is on shares play's color filter and one that is off does not; shuffle
        // starts off.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // From off, the first repeat click turns on repeating the current song.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        Host.chooseFromOptionsMenu(screen, R.id.repeat_mode_all);
        // From repeat-all chosen in the menu, a click on the indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
        // Shuffle on and repeat single are left set before the screen is destroyed, so the
        // reopened screen must restore both, in its indicators and in its checked menu items.
        Host.chooseFromOptionsMenu(screen, R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        screen = Host.openFromLauncher(type).get();
        play = screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        // The menu is rebuilt so its checked states reflect the restored modes.
        screen.invalidateOptionsMenu();
        Host.runUntil(() -> true);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void setsASoundFromTheContextMenuAfterItsPermissions() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused through app ops and the storage permission asks for a
        // rationale, so both explanation dialogs appear, write-settings first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        Host.chooseFromContextMenu(screen, 0, app.getString(R.string.audio_context_menu_ringtone));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(settings).contains(app.getString(R.string.write_settings_permission_request)));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> true);
        // The positive button sends the user to the system's write-settings screen; its result is
        // fed back below with the permission now allowed.
        Intent settingsScreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settingsScreen, Activity.RESULT_OK, null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(rationale).contains(app.getString(R.string.file_save_permission_request)));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> true);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant and the result are delivered by hand, as the system would after its request
        // dialog.
        screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
        // The toast names row 0's title and the sound type.
        assertTrue(Host.runUntil(() -> app.getString(R.string.sound_set, array("titles")[0], app.getString(R.string.ringtone)).equals(ShadowToast.getTextOfLatestToast())));

        // Row 2 is the live stream, which cannot become a sound: only a toast, and no alarm URI is
        // set.
        Host.chooseFromContextMenu(screen, 2, app.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackFromTheContextMenuAndTheToolbar() throws Exception {
        Host.chooseFromOptionsMenu(screen, R.id.share);
        // With nothing played yet, the toolbar share names the app.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));

        Host.chooseFromContextMenu(screen, 1, app.getString(R.string.audio_context_menu_share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A context share names the row's title followed by its file.
        assertEquals(app.getString(R.string.listening_to, array("titles")[1] + " " + array("files")[1]), share.getStringExtra(Intent.EXTRA_TEXT));

        playRow(0, array("titles")[0]);
        Host.chooseFromOptionsMenu(screen, R.id.share);
        // Once a track plays, the toolbar share names only that track's title.
        assertEquals(app.getString(R.string.listening_to, array("titles")[0]), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    Dialog trackInfo(int position) throws Exception {
        Host.chooseFromContextMenu(screen, position, app.getString(R.string.audio_context_menu_track_info));
        // While the info is read a ProgressDialog is shown; an AlertDialog replaces it when the
        // reading ends.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** Each case on a newly opened screen, whose dialog 2 is created for it. */
    @Test
    public void showsTrackInfoForTheStreamTheAssetAndTheRemoteFile() throws Exception {
        String stream = dialogText(trackInfo(2));
        assertTrue(stream, stream.startsWith(array("titles")[2]));
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_status_online)));
        // 24 is the bitrate the media server reports for its live stream.
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_bitrate, 24)));
        assertFalse(stream, stream.contains(app.getString(R.string.artist)));

        screen = Host.openFromLauncher(type).get();
        String asset = dialogText(trackInfo(0));
        // Asset info shows its tags, an album line and the row's description from the screen's
        // array.
        assertTrue(asset, asset.contains("Hani Shakir"));
        assertTrue(asset, asset.contains(app.getString(R.string.album)));
        assertTrue(asset, asset.contains(array("descriptions")[0]));

        screen = Host.openFromLauncher(type).get();
        String remote = dialogText(trackInfo(1));
        assertTrue(remote, remote.startsWith(array("titles")[1]));
        assertTrue(remote, remote.contains(array("descriptions")[1]));
        // A remote file has neither an artist line nor a stream status.
        assertFalse(remote, remote.contains(app.getString(R.string.artist)));
        assertFalse(remote, remote.contains(app.getString(R.string.stream_status)));
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void goesToTheCurrentTrack() throws Exception {
        Host.chooseFromOptionsMenu(screen, R.id.goto_current_track);
        // Before anything plays, go-to-current-track only toasts.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The 320dp height keeps the last row off screen once the list is scrolled to the top,
        // which the check before the menu action relies on.
        int last = rows.getAdapter().getItemCount() - 1;
        Host.row(screen, last).performClick();
        assertTrue(Host.runUntil(() -> service.isPlaying()));
        rows.scrollToPosition(0);
        Host.runUntil(() -> true);
        assertNotEquals(last, ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition());
        Host.chooseFromOptionsMenu(screen, R.id.goto_current_track);
        Host.runUntil(() -> true);
        // The action scrolls until the playing row is the last one visible.
        assertEquals(last, ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition());
    }

    /** The screen opened to play its first track, as a caller of its AutoPlayTrack extra asks. */
    @Test
    public void aRotationKeepsTheTrackInfoAndThePlayback() throws Exception {
        controller.pause().stop().destroy();
        // The extra's value 0 is the row to play; setup runs create, start and resume.
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        assertTrue(Host.runUntil(() -> service.isPlaying() && array("titles")[0].equals(service.getTrackTitle())));
        playRow(1, array("titles")[1]);
        String shown = dialogText(trackInfo(0));
        // Row 1 plays and row 0's info dialog is open when the screen rotates: the dialog must
        // show again with the same text, playback goes on, and the title follows the service
        // rather than the launch extra.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        screen = controller.get();
        assertTrue(Host.runUntil(() -> array("titles")[1].equals(text(R.id.track_title))));
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(shown, dialogText(restored));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRotationWhileTheTagsAreReadGoesOnReadingThem() throws Exception {
        Host.row(screen, 0);
        // The tag reader waits until the screen is rotated.
        PausedExecutorService tagReader = new PausedExecutorService();
        // From here on AsyncTasks queue on tagReader and run only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(tagReader);
        Host.chooseFromContextMenu(screen, 0, app.getString(R.string.audio_context_menu_track_info));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Android shows the restored progress dialog again, prepared for the new screen.
        controller.get().showDialog(3);
        // runAll returns how many tasks it ran, never below 0, so the condition runs the queued
        // reader on every poll while waiting for the info dialog.
        assertTrue(Host.runUntil(() -> tagReader.runAll() >= 0 && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith(array("titles")[0]));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // home is the up arrow; it must start the launcher and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
