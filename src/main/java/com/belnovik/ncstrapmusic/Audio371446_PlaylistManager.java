/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. The latest loaded or expanded playlist sits in a
 * static field that other classes read through getPlaylist and that the expand and save actions
 * take as their input. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static isLoading, isBusy and getStatus queries work from any context
 * without a running instance. A cancel request is caught on the main thread in onStartCommand and
 * flags the active loader or builder.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371446_PlaylistManager extends IntentService {

    /**
     * Shared by all callers; broadcastLoaded and broadcastExpanded set it before sending, so
     * receivers that call getPlaylist already see the new playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The persisted status lives under this file and key, written by setStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREFS_FILE_NAME = "com.belnovik.ncstrapmusic.Audio371446.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.belnovik.ncstrapmusic.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public Audio371446_PlaylistManager() {
        super("Audio371446_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        Audio371446_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast helper can use it; onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a loader that is still at work, unless the service is saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // savePlaylist also puts its loader in this field, which is why the SAVING status
            // keeps a running save from being cancelled here.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Stop an expansion that is still at work.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while another intent is still being handled instead of waiting its
            // turn.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The value is in milliseconds. The default is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING and no load is
                // tried.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading so a cancel that arrived mid-load wins over any result;
                // the builder check covers a cancel of an earlier expansion in this same instance.
                if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // broadcastLoaded also makes this the current static playlist.
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The status extra tells listeners why nothing loaded: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        Intent fearMS = new Intent();
                        fearMS.setAction(ACTION_BROADCAST_NOT_LOADED);
                        fearMS.addCategory(Intent.CATEGORY_DEFAULT);
                        fearMS.putExtra(EXTRA_STATUS, status.name());
                        fearMS.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(fearMS);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current static playlist, so a load must have succeeded
                // first, in this or an earlier instance.
                final Playlist sourcePlaylist = Audio371446_PlaylistManager.getPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = null;
                // Kept aside so the error broadcasts after expansion can name the playlist.
                final String id = sourcePlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder goes into the field before any work, so a cancel arriving
                        // while withTracks runs can reach it.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            // The four arrays come from the resource ids carried in the intent and
                            // are handed to withTracks together.
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types        = resources.getStringArray(trackTypesResId);

                            // Artist, album, year and base URL are copied from the source so the
                            // expanded playlist keeps them; only id and title go through the
                            // constructor.
                            expander.baseUrl = sourcePlaylist.baseUrl;
                            expander.artist = sourcePlaylist.artist;
                            expander.album = sourcePlaylist.album;
                            expander.year = sourcePlaylist.year;
                            playlist = expander.
                                    withTracks(files, titles, descriptions, types).
                                    build();
                        }
                    }
                }
                // Cancellation takes priority over a built result, and a null result counts as an
                // expansion error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before listeners get the broadcast.
                    AudioService.notifyExpansionComplete(playlist);
                    broadcastExpanded(playlist);
                    if (saveAfterExpanding) {
                        // Saved only after the broadcast, so listeners hear of the expansion even
                        // if the save then fails.
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current static playlist; with none set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = Audio371446_PlaylistManager.getPlaylist();
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the loader field, then parses it only
     * when it is not too old. A maxAge of zero or less accepts any age. Example: a file saved 1000
     * ms ago with a one-day maxAge gives diff 1000, within range, so FRESH; a timestamp later than
     * now gives a negative diff and STALE. Only the FRESH path returns a playlist; every other
     * outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one is a
                // loading error.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long diff = currentTimeMillis - loader.timestamp;
                    if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before the LOADED broadcast
                        // that onHandleIntent sends.
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e1) {
                // A missing file is reported as NOT_FOUND rather than as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with a loader built around the playlist, which is why onDestroy
     * leaves it alone while the status is SAVING. Missing input or an IOException ends in
     * ERROR_SAVING and an error broadcast; only a finished save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent dude = new Intent();
                dude.setAction(ACTION_BROADCAST_SAVED);
                dude.addCategory(Intent.CATEGORY_DEFAULT);
                dude.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(dude);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                // Send ERROR_SAVING below.
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent cameintherebythewindow = new Intent();
            cameintherebythewindow.setAction(ACTION_BROADCAST_LOADED);
            cameintherebythewindow.addCategory(Intent.CATEGORY_DEFAULT);
            Audio371446_PlaylistManager.setPlaylist(playlist);
            cameintherebythewindow.putExtra(EXTRA_FILENAME, filename);
            cameintherebythewindow.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(cameintherebythewindow);
        }
    }

    /**
     * The current status name is always included so receivers can tell which step failed and why;
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent brokeIntoMyHouseAndSpentTheNight = new Intent();
            brokeIntoMyHouseAndSpentTheNight.setAction(ACTION_BROADCAST_EXPANDED);
            brokeIntoMyHouseAndSpentTheNight.addCategory(Intent.CATEGORY_DEFAULT);
            Audio371446_PlaylistManager.setPlaylist(playlist);
            brokeIntoMyHouseAndSpentTheNight.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(brokeIntoMyHouseAndSpentTheNight);
        }
    }

    /**
     * commit writes synchronously, so the stored status is current before this returns and before
     * any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a service instance; UNKNOWN when nothing has
     * been stored. valueOf needs the stored text to be one of the enum's names, as setStatus
     * writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(SHARED_PREFS_STATUS)) {
            returnValue = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio371446_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio371446_PlaylistManager.getStatus(context);
        // Expanding counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {      // saving or expanding
        PlaylistStatus status = Audio371446_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the age check off, so a load started by this intent accepts a file
        // of any age.
        Intent intent = new Intent(Audio371446_PlaylistManager.ACTION_LOAD, null, context, Audio371446_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Every action name, broadcasts included, starts with this prefix, so receivers can build
        // or match them.
        return ACTION_PREFIX;
    }
}
