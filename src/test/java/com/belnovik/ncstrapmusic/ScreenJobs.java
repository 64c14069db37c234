/*
 * Base of the screen tests. Each run starts a stream server on port 8000 over AppHost.TRACKS,
 * marks external storage mounted and builds the subclass's screen; the tests then drive it through
 * taps, menus, row clicks and dialogs, and check both the views and the shared AudioService. Every
 * helper that acts ends with host.run(), so an assertion can follow it directly. Subclasses supply
 * the screen class, its title, row count, share texts and the row that is a file, and the tests
 * assume rows 0 and 1 exist.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import streamserver.StreamServer;

/**
 * The jobs both audio screens offer, driven as a user drives them. Each screen's test names its
 * screen and the track it plays.
 */
public abstract class ScreenJobs {
    AppHost host;
    StreamServer server;
    /**
     * controller and activity are replaced together each time a screen is built; a test that
     * builds its own controller must also reset activity.
     */
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    abstract Class<? extends AndromoActivity> screen();

    /**
     * The title a toolbar shows, and the tracks the screen lists.
     */
    abstract String title();

    abstract int trackCount();

    @Before
    public void start() throws IOException {
        // Port 8000 must be free; stop() releases it after each test so that the next start can
        // bind it again.
        server = StreamServer.start(8000, AppHost.TRACKS);
        // Set before the screen is built, so storage counts as mounted from the first check; one
        // test removes it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        startScreen();
    }

    void startScreen() {
        // setup() takes the activity through create, start and resume to its first layout.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void stop() {
        server.stop();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView recycler = view(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // is scrolled to and the main looper idled first; a position beyond the adapter still ends
        // in a NullPointerException.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int id) {
        view(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /**
     * Opens a row's context menu, as a long press does, and picks the entry of the group.
     */
    void contextMenu(int position, int group) {
        // createContextMenu calls the row's context menu listener to fill the builder. The first
        // entry whose group id matches is then passed to the activity, as a selection would be. In
        // these tests group 4 shares a row, group 2 sets the notification sound and group 3 sets
        // the alarm sound.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(index));
                host.run();
                return;
            }
        }
        throw new AssertionError("No context menu entry of group " + group);
    }

    Menu optionsMenu() {
        // The menu is rebuilt and the looper idled, so checked states reflect the current shuffle
        // and repeat modes.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read once and in
        // the order started; when nothing was started it is null and this throws.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    void playRow(int position) {
        row(position).performClick();
        host.run();
    }

    @Test
    public void startsWithItsPlaylistAndTheControlsAtNoTrack() {
        assertEquals(title(), activity.getSupportActionBar().getTitle());
        assertEquals(trackCount(), ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        // At start no track is chosen: a placeholder title, zero length, a disabled seek bar and
        // only the play button.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(view(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        playRow(1);
        AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));
        // Row 1 lasts three seconds here: the total reads 0:03, and the seek bar's maximum is that
        // length in milliseconds, 3000.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(view(R.id.seekbar).isEnabled());
        assertEquals(3000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void transportPausesWithABlinkingTimeResumesSkipsSeeksAndStops() {
        playRow(0);
        AudioService service = host.audioService;
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: it is hidden 600 ms after the pause and shown
        // again 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; seeking to
        // 2000 ms then shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After a stop the title is empty, unlike the No track shown before anything played.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void theTrackAScreenIsOpenedWithPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        controller.pause().stop().destroy();
        // The AutoPlayTrack extra starts row 1 as the screen opens.
        controller = Robolectric.buildActivity(screen(), new Intent(host.app, screen()).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        // activity must follow the new controller, or menu() would click on the destroyed screen.
        activity = controller.get();
        menu(R.id.stop);
        // recreate() keeps the intent with its AutoPlayTrack extra, so a screen that stays stopped
        // shows the extra is acted on only once.
        controller.recreate();
        host.run();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleFromTheButtonsAreSetFromTheMenuAndAreKept() {
        // Each tap moves repeat one step through off, one track and all tracks, then back to off;
        // shuffle toggles, and every change shows a toast.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Menu menu = optionsMenu();
        // The options menu's checked items show the same modes the buttons set.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        playRow(trackCount() - 1);
        // After 3.1 s of playback the last row is still current and still playing: with repeat-one
        // and shuffle off it neither stops nor wraps to row 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(trackCount() - 1, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());

        controller.pause().stop().destroy();
        // A new screen reads the modes back, so they outlive the activity.
        startScreen();
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * The rows the service plays from the first one on, pressing next once for each row.
     */
    List<Integer> playedFromTheFirstRow() {
        playRow(0);
        List<Integer> played = new ArrayList<>();
        played.add(host.audioService.getPlaylist().getCurrentIndex());
        // Yields trackCount() + 1 indexes: the first row, then one after each of trackCount()
        // presses of next, so the last press has gone once round the list.
        for (int press = 0; press < trackCount(); press++) {
            tap(R.id.next);
            played.add(host.audioService.getPlaylist().getCurrentIndex());
        }
        return played;
    }

    List<Integer> trackOrderFromTheFirstRow() {
        List<Integer> order = new ArrayList<>();
        for (int row = 0; row < trackCount(); row++) {
            order.add(row);
        }
        // Sequential order wraps back to row 0 after the last row, e.g. [0, 1, 2, 0] for three
        // rows.
        order.add(0);
        return order;
    }

    /*
     * The shuffle tests seed the shuffles with values whose orders differ from the track order on
     * both screens, so that neither passes by chance.
     */
    @Test
    public void shuffleTurnedOnAndOffAgainPlaysInTrackOrder() {
        // The seed fixes the shuffle for this test; turning shuffle on and off again must leave
        // the track order.
        AppHost.seedShuffle(7);
        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(trackOrderFromTheFirstRow(), playedFromTheFirstRow());
    }

    @Test
    public void aScreenStartedInShuffleModePlaysEveryRowOnceInAShuffledOrder() {
        AppHost.seedShuffle(3);
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        // The screen is rebuilt after shuffle was chosen, so it starts in shuffle mode instead of
        // turning it on while open.
        startScreen();
        List<Integer> played = playedFromTheFirstRow();
        assertNotEquals(trackOrderFromTheFirstRow(), played);
        assertEquals(trackCount(), new HashSet<>(played).size());
        // Every row plays once, and after trackCount() presses the shuffled run wraps back to the
        // row it started from.
        assertEquals(played.get(0), played.get(trackCount()));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The share text of the row the screen plays, and of the track it plays.
     */
    abstract String rowShareText();

    abstract String playingShareText();

    @Test
    public void sharesTheAppTheTrackPlayingAndARow() {
        // With nothing playing, share sends the app's own text; group 4 of row 1's context menu
        // shares that row, and once row 1 plays, share names that track.
        menu(R.id.share);
        assertEquals("Listening to NCS Trap Music", sharedText());
        contextMenu(1, 4);
        assertEquals(rowShareText(), sharedText());
        playRow(1);
        menu(R.id.share);
        assertEquals(playingShareText(), sharedText());
    }

    private void allowWriteSettings() {
        // Marks the WRITE_SETTINGS app op as allowed for this app's uid and package.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * The row that is a file, which can be a sound.
     */
    abstract int fileRow();

    @Test
    public void setsAnAlarmSoundThroughTheWriteSettingsAndStoragePrompts() throws IOException {
        // With the op errored, choosing the alarm entry (group 3) first asks through a dialog.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(fileRow(), 3);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result; the result is
        // delivered below by hand, since no settings screen runs.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings();
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Back from settings with the op allowed, the screen asks for storage permission with
        // request code 3. The grant is made on the app as well as passed to the callback, so later
        // permission checks agree with it.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // The default alarm sound now points to a media row flagged as an alarm but not a ringtone
        // and filed under the Alarms folder, whose bytes equal the track file named by its display
        // name.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            File track = new File(AppHost.TRACKS, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(Files.readAllBytes(track.toPath()), copy.readAllBytes());
            }
        }
    }

    @Test
    public void aRefusedStoragePermissionOrMissingStorageSetsNoSound() {
        allowWriteSettings();
        contextMenu(fileRow(), 2);
        // With writing settings allowed, the notification entry (group 2) goes straight to the
        // storage request with code 2, and a denial sets no sound.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted but storage removed, the screen shows a toast and again sets
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(fileRow(), 2);
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Waits for the track info dialog and returns its text of the view.
     */
    String trackInfo(int id) throws InterruptedException {
        // The host keeps running until the newest dialog is a showing AlertDialog; a view that is
        // not visible reads as the empty string.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
