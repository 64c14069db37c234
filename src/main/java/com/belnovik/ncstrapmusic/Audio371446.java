/*
 * Plays one playlist on a screen that binds to AudioService for playback, lists the tracks in a
 * RecyclerView and offers play, pause, previous, next, shuffle and repeat controls. The playlist
 * is either built at once from resource arrays, or, when the track arrays are expandable, loaded
 * from or expanded into a JSON file by Audio371446_PlaylistManager, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Service state, position and now-playing text arrive
 * through AudioServiceReceiver, which only acts while the service holds this screen's playlist.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the screen's
 * playlist and the service's. Context menu entries set a track as ringtone, notification or alarm
 * sound through a chain of write-settings and storage permission steps, share a track, drive the
 * audio cache, or show track info in dialogs 2 and 3.
 */
package com.belnovik.ncstrapmusic;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Audio player activity that plays the tracks of a single playlist.
 */
public class Audio371446 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemListener,
        PlaylistAdapter.ContextListener {

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and several paths
     * compare it against the no_track string to decide whether to restore the title from the
     * service or blank it.
     */
    private String statusText;

    /**
     * Track whose info is being fetched for dialog 3. onPrepareDialog reads it to start the fetch,
     * it is saved as a parcelable so a recreated screen knows a fetch was running, and every
     * finish, failure or cancel path sets it back to null.
     */
    AudioItem pendingItem;
    // Tracks the background task that loads the track info
    // and the most recent HTML that resulted in a bad format
    ImageLoadTask currentTask;
    /**
     * Uri of the live stream whose stats page last failed as not HTML or as bad stats.
     * isNewBadHtml compares against it, so a repeat request for that stream skips the network
     * fetch and shows the info without server data.
     */
    volatile String lastBadHtml;

    /**
     * Null until playbackConnection connects and again after onDestroy; nearly every control path
     * checks it before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheConnection cacheHelper;
    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered, which is
     * how onStart knows to register a new one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    /**
     * The refresh menu item, present only when needRefreshAction kept it in the menu;
     * showRefreshSpinner swaps its action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu shows
     * the spinner once refreshItem is found, and the flag is saved so the request survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it is
     * set.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It picks the manager path
     * (load, expand, save to file) over building the playlist directly, and gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service are present; onServiceConnected
     * or refreshPlaylistView consumes it, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * The screen's playlist. It can be replaced by the service's own instance when both are the
     * same playlist, or by the manager's after a load or expand.
     */
    private Playlist playlist;
    /**
     * True while dialog 2 shows track info; the dialog's OK button and cancel clear it. It is
     * saved so a recreated dialog is refilled, and it makes onCreate load the saved playlist at
     * any age.
     */
    boolean showingTrackInfo;
    /**
     * Root view inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog's sections. onPrepareDialog hides a section's heading,
     * line and text whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Sound request carried across the permission dialogs, the system settings screen and the
     * permission result: 1 ringtone, 2 notification, 3 alarm, -1 none. pendingTrackIndex holds the
     * track. Each path that ends the request resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * All three receivers are registered with this local manager, so only broadcasts sent inside
     * this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so no cache pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Tint for the transport controls, time texts and enabled indicators; applyToolbarColors
     * replaces this starting value from the theme or from the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from activeColor by
     * ThemeUtils.getInactiveColor when the toolbar theme is found.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each of these four flags gates both the context menu entry it names and the handling of that
     * entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned as an always-shown action with its icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Found lazily by setCurrentTime; the blink timer toggles its visibility while playback is
     * paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Reused by showToast, so rapid mode toggles change the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;

    /**
     * Phase of the pause blink, flipped on every tick of the blink timer.
     */
    private boolean blinkVisible = false;

    // A Handler sends messages to a message loop on the UI thread
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // The view is found lazily, so the first ticks can come before it exists. Each tick
            // shows the time if the last one hid it and hides it otherwise, making a paused
            // position flash; hidePlaybackIndicator stops the timer and forces it visible.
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
     * Polls the service position once a second while a track plays. updatePlaybackUi posts it, and
     * it reposts itself only while the service reports playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning without a repost ends the polling loop once the service reference is gone.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // The service reports -1 when it has no position; the time text then falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // No repost once playback stops; the Playing state broadcast calls
                // updatePlaybackUi, which posts the runnable again.
                if (audioService.isPlaying()) {
                    // Repost the runnable
                    seekBar.postDelayed(this, 1000);
                }

                return;
            }

            isLoggingEnabled();
        }
    };

    /**
     * Resolved once in onCreate; ThemeColors.getTitle uses it to build the fallback share text.
     */
    int themeIndex = -1;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
     * or refreshPlaylistView plays it, whichever first has both a playlist and a service, and then
     * clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it takes the service instance, refreshes the
     * controls, reconciles the screen's playlist with the one the service holds and runs any
     * pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playbackBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect the
            // playlist the screen held at connect time.
            updatePlaybackUi();
            isLoggingEnabled();

            // A service paused on this playlist starts the blink at once, so the paused state
            // shows without waiting for the next state broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist on both sides: the screen adopts the service's instance, so
                    // the current index and player state the adapter shows are the service's.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setUseCache(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setUseCache(isAudioCacheEnabled());
                }

                isAudioCacheEnabled();

                // An explicit track from the launching intent wins over a plain autoplay request;
                // it plays only when the service is stopped, or paused on another playlist. Both
                // are cleared so a later reconnect does not start playback again. While
                // playlist is still null nothing happens here, and refreshPlaylistView takes the
                // request once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, since getPlaylistMode and
            // getRepeatMode read those first.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy or the next
            // connect.
            playbackBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService: on connect it keeps the instance and sets the
     * shared cache file before asking for this screen's own cache file to be merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio371446_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper belongs to the connection, so it is dropped when the cache service goes
            // away.
            cacheHelper = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * Private preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnovik.ncstrapmusic.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated and wired first, then saved state is restored,
        // then the playlist is built or requested, so the playlist code can already update the
        // title, seek bar and list.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371446_activity_title);

        // The stub is found only before its first inflate. NO_ID keeps the inflated root's own id,
        // which onToolbarSwatchReady looks up as R.id.music_controls to color the background.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need the click listener, and onClick dispatches on
        // the view id.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView itself, which lets it skip a layout
        // pass when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeColors.getIndex(this);
        }

        // Set when a track info fetch was running at save time; together with showingTrackInfo it
        // makes the saved playlist load at any age.
        boolean fetchingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title is only restored when one was saved; otherwise the view keeps its layout
            // text until updatePlaybackUi or a broadcast sets it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // A recreated screen does not take the launching intent's track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never requested at creation; only an explicit AutoPlayTrack extra
        // can start playback.
        autoPlayPending = false;
        // While the manager is already loading, no second load is started; the screen only
        // reflects the running work and waits for its broadcast.
        boolean loading = Audio371446_PlaylistManager.isLoading(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371446_track_types, R.array.Audio371446_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist younger than one day unless track info is being restored
                loadPlaylist((showingTrackInfo || fetchingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes, then shown at once by refreshPlaylistView, which also
                // handles a pending autoplay.
                Playlist.BuiltInPlaylistBuilder builder = new Playlist.BuiltInPlaylistBuilder(this);
                builder.id = "Audio371446/playlist_838868_750743_371446";
                Playlist.BuiltInPlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio371446_track_files,
                        R.array.Audio371446_track_titles,
                        R.array.Audio371446_track_descriptions,
                        R.array.Audio371446_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Records which screen owns the playlist by its class name.
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio371446_track_types, R.array.Audio371446_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu does not exist yet in onCreate, so this usually only sets
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio371446_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdsHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme colors are applied now; onToolbarSwatchReady may apply swatch colors later.
        applyToolbarColors(-1);
    }

    /**
     * Reads the default colors from the theme, or uses the given color, and applies them to the
     * music controls.
     *
     * @param toolbarSwatchColor The toolbar swatch color or -1 to use the theme's color.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        // With -1 the toolbar theme's text color is used when the theme attribute resolves;
        // otherwise activeColor keeps its previous value.
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarSwatchColor;
        }

        // The inactive tint starts as the active one and is then derived from it through the
        // toolbar theme, so both follow the same base color.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators are tinted inactive here; updateShuffleIndicator and updateRepeatIndicator
        // later switch them to the active tint when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @param toolbarSwatchColor The desired color of the toolbar, or -1.
     * @param popupMenuTextColor The color used for the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int popupMenuTextColor) {
        // A -1 swatch leaves the background untouched; the controls are still recolored, and a -1
        // text color makes applyToolbarColors fall back to the theme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(popupMenuTextColor);
    }

    /**
     * Bounds the age of a saved playlist that may be loaded; callers pass one day, or 0 for any
     * age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from internal storage, if any is present
        Intent intent = new Intent("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.action.LOAD", null,
                this, Audio371446_PlaylistManager.class);

        // The manager reads the playlist from this file; loadPlaylist, savePlaylistToFile and
        // expandPlaylist all use the same name.
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", "Audio371446_playlist.json");
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // makes PlaylistManagerReceiver expand the playlist again.
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action; the order matters, since the service writes whatever playlist the manager holds.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.action.SAVE", null,
                this, Audio371446_PlaylistManager.class);

        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME",
                "Audio371446_playlist.json");

        Audio371446_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        // The playback mode is reread on each start, so a change in the podcast preferences takes
        // effect after returning to this screen.
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bindingPending stops a second bindService between the request and the connect callback;
        // onStop unbinds when either flag is set.
        if (!playbackBound && !bindingPending) {
            bindingPending = true;

            Intent intent = new Intent("com.belnovik.ncstrapmusic.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 is also
            // what onClick and the context menu send.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register an AudioServiceReceiver instance used to receive broad-
        // casts from the audio service.
        if (audioServiceReceiver == null) {
            // Five service actions share one receiver; onReceive tells them apart by action
            // string.
            IntentFilter intentFilter = new IntentFilter("com.belnovik.ncstrapmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Outcomes of SetRingtoneService, started by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnovik.ncstrapmusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager all go to
        // one receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is held now; onServiceConnected runs it again once
        // binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are reconciled on restart: a finished expansion is run
        // again and a saved file is reloaded if younger than one day; other statuses change
        // nothing.
        if (playlistExpandable) {
            AdsHelper.refresh();

            PlaylistStatus playlistStatus = Audio371446_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause stores the list position and player state even when the screen is then
        // killed without onStop.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdsHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is busy, so it does not overlap a running load or
        // expansion.
        if (playlistExpandable && !Audio371446_PlaylistManager.isBusy(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio player service
        if (playbackBound || bindingPending) {
            // Unbinding also covers a bind that was requested but not yet connected, since
            // bindService was already called.
            unbindService(playbackConnection);
            playbackBound = false;
            bindingPending = false;
        }

        // Each receiver field goes back to null so the next onStart registers a fresh one.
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

        // Dropping these cached views makes setTrackTitle and the Stopped handler look them up
        // again, and a null trackTitleView lets updatePlaybackUi restore the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371446_activity_title);
    }

    /**
     * Mirrors the audio service in the controls and list. Every broadcast is ignored unless the
     * service currently holds this screen's playlist, so playback started from another screen does
     * not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.belnovik.ncstrapmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.belnovik.ncstrapmusic.extra.STATE");
                intent.getIntExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.State constant;
                // Enum.valueOf throws for any other value, including null.
                AudioService.State state = AudioService.State.valueOf(stateValue);

                switch (state) {
                    // A new track is loading: show its text, show the pause button, stop the blink
                    // and reset the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        hidePlaybackIndicator();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // seekBar is null after onStop, so it is looked up again before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hidePlaybackIndicator();

                        // The title is blanked unless it already shows the no_track text, so that
                        // message stays once set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updatePlaybackUi reads duration and position and posts the seek bar updater
                    // again, which resumes the once-a-second polling.
                    case Playing: {
                        isPlaybackUiEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hidePlaybackIndicator();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's indicator follows
                // the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.belnovik.ncstrapmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, so the bar also moves for seeks the
                    // screen did not start.
                    int seekPosition = intent.getIntExtra("com.belnovik.ncstrapmusic.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }

                isLoggingEnabled();
                return;
            }

            if ("com.belnovik.ncstrapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.belnovik.ncstrapmusic.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. A non-empty text arriving while the
                // service is stopped is blanked unless no_track is showing, matching the Stopped
                // handler.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.belnovik.ncstrapmusic.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title; a missing message leaves the title as it was.
            if ("com.belnovik.ncstrapmusic.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnovik.ncstrapmusic.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            }
        }
    }

    /**
     * Stops the pause blink and leaves the time visible; before the time view has been found
     * nothing changes.
     */
    private void hidePlaybackIndicator() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row under listIndex, with NO_POSITION mapped to 0, plus the
     * playlist's player state and current track. refreshPlaylistView reads listIndex back to
     * scroll, and commit writes synchronously.
     */
    private void savePlaylistPosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Writes the keys onCreate reads back; pendingItem is stored only while a fetch runs, so its
     * presence tells onCreate a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is open; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shuffle choices leave handled false, so super.onOptionsItemSelected also sees them; repeat
     * choices count as handled only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // The scroll position is saved first so the list returns to it after expandPlaylist
            // rebuilds the playlist and shows the spinner.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop is sent as a service intent with the service's own stop action, not
                    // as a direct call.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // With a track loaded, the text is built from the service: "Song A" becomes
            // listening_to with "Song A", and a remote item adds a space and its uri. With nothing
            // loaded, the playlist's current item goes through buildShareText; an empty result
            // falls back to the screen's title.
            case R.id.share: {
                String sharingTrack = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharingTrack = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (sharingTrack.length() > 0) {
                            sharingTrack += " ";
                        }

                        sharingTrack += nowPlayingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        sharingTrack = buildShareText(audioItem);
                    }
                }

                if (sharingTrack.length() == 0) {
                    String customActivityTitle =
                            ThemeColors.getTitle(this, themeIndex);

                    sharingTrack =
                            getString(R.string.listening_to, customActivityTitle);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharingTrack);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        // Items this switch does not handle go to the base class, which handles items such as
        // navigation.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checkmarks come from the stored preferences: shuffle is marked on unless the mode is
     * SEQUENTIAL, and repeat falls back to off for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checkmark on the correct menu item in the Shuffle Mode
        // submenu.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                int shuffleModeId = R.id.shuffle_mode_on;

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleModeMenuItem =
                        shuffleModeSubMenu.findItem(shuffleModeId);

                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // Set the checkmark on the correct menu item in the Repeat Mode
        // submenu.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeId);

                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are adjusted before the base class sees the menu.
        boolean onCreateHandled = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = null;

        if (showShareAction) {
            share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner request deferred from
        // onCreate is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class is passed the inflater and false as its third argument, after this menu
        // has been inflated.
        onCreateHandled |= super.onCreateOptionsMenu(menuInflater, menu, false);
        return onCreateHandled;
    }

    /**
     * True only when a service is bound and holds a playlist isSameAs this one; receivers, prev
     * and next, and the seek listener all use it to decide whether to act on the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onItemSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Entries are added only for a valid index; a null item still gets the generic header but
        // no track info entry.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem audioItem = playlist.getItem(itemPosition);

            // Each action uses its own menu group; the item id carries the track index.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices with a phone type of none do not
            // offer it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An id of -1 is not a track index from this menu, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound action first checks the system write-settings permission; if granted it
            // moves to the storage permission, otherwise a dialog offers the settings screen and
            // onActivityResult continues the request.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }

                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }

                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }

                break;
            }

            case 4: {
                if (shareEnabled) {
                    // buildShareText always wraps its result in the listening_to string; the
                    // fallback to the screen title follows the same pattern as the options menu
                    // share.
                    String sharedTrack = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            sharedTrack = buildShareText(audioItem);

                            if (sharedTrack.length() == 0) {
                                String customActivityTitle =
                                        ThemeColors.getTitle(this, themeIndex);

                                sharedTrack =
                                        getString(R.string.listening_to, customActivityTitle);
                            }

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedTrack);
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
            }

            // Storing the item and showing dialog 3 is enough to start the fetch, because
            // onPrepareDialog(3) reads pendingItem and launches the matching loader.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Download then play: the service play intent carries the track index, player type,
            // playlist id, manager prefix, title and a pending intent that reloads the playlist
            // file. It is wrapped in a PendingIntent that the cache runs after the download,
            // either through the connected cache service or a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // neither replaces another PendingIntent already held by the system.
                        int downloadRequestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent audioServiceIntent = new Intent("com.belnovik.ncstrapmusic.audio.action.PLAY",
                                null, this, AudioService.class);

                        audioServiceIntent.putExtra("com.belnovik.ncstrapmusic.extra.TRACK_INDEX", id);
                        audioServiceIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);

                        if (activePlaylist != null) {
                            audioServiceIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYLIST_ID",
                                    activePlaylist.id);
                        }

                        audioServiceIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio371446_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.belnovik.ncstrapmusic.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio371446_PlaylistManager.createLoadIntent(this,
                                "Audio371446_playlist.json");

                        audioServiceIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent afterDownload = PendingIntent.getService(this,
                                downloadRequestCode,
                                audioServiceIntent, 0);

                        if (afterDownload != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        afterDownload);
                            } else {
                                Intent cacheIntent = new Intent("com.belnovik.ncstrapmusic.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.belnovik.ncstrapmusic.extra.FROM_URI",
                                        audioItem.uri);

                                cacheIntent.putExtra("com.belnovik.ncstrapmusic.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.belnovik.ncstrapmusic.extra.AUTOPLAY_INTENT",
                                        afterDownload);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download only: the same DOWNLOAD action with AUTOPLAY false and no follow-up intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.belnovik.ncstrapmusic.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.belnovik.ncstrapmusic.extra.FROM_URI",
                                    audioItem.uri);

                            cacheIntent.putExtra("com.belnovik.ncstrapmusic.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the connected cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pausing applies only when the service plays this playlist and the menu's track is
            // its current one; the error count is reset and the cache turned off before the pause
            // intent is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean doPause = playlist.isSameAs(this.audioService.getPlaylist());

                    if (doPause) {
                        doPause &= playlist.isCurrentIndex(id);
                    }

                    if (doPause) {
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean doStop = playlist.isSameAs(audioService.getPlaylist());

                    if (doStop) {
                        doStop &= playlist.isCurrentIndex(id);
                    }

                    if (doStop) {
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            // On the current track of this playlist the service seeks to 0 and any cached progress
            // is reset; on other tracks only cached progress is reset, which needs the cache
            // service. The list is redrawn only if something was reset.
            case 18: {
                boolean didReset = false;

                if (audioService != null && playlist != null) {
                    boolean doReset = playlist.isSameAs(audioService.getPlaylist());

                    if (doReset) {
                        doReset &= playlist.isCurrentIndex(id);
                    }

                    if (doReset) {
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id),
                                    0);
                        }

                        didReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id),
                                    0);
                            didReset = true;
                        }
                    }

                    if (didReset) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletion goes through the connected cache service, or a DELETE intent naming the
            // track's uri when none is connected.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.belnovik.ncstrapmusic.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.belnovik.ncstrapmusic.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above counts as consumed, even when its checks let nothing happen.
        return true;
    }

    /**
     * The request is stored before any asynchronous step so the permission callback knows what to
     * set. Without storage permission it shows a rationale dialog or asks directly, using the
     * request type 1, 2 or 3 as the request code; with permission it sets the sound at once and
     * clears the request.
     */
    private void ensureStoragePermission(int requestId, int fileId) {
        pendingRequestType = requestId;
        pendingTrackIndex = fileId;

        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String messageText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonHandler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    // The positive button requests the permission with the stored
                                    // request type as its code, so onRequestPermissionsResult maps
                                    // it to the same sound type.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio371446.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);

                                        break;
                                    }

                                    // Declining, any other button and cancelling all drop the
                                    // stored request.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(messageText, buttonHandler, cancelListener);
            } else {
                // Ask for the permission now using the request type passed.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission has been granted. Call the sound-setting method for
            // the current request type.
            switch (requestId) {
                // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // other values set nothing.
                case 1: {
                    setAsSound(fileId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(fileId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(fileId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String messageText,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(messageText);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes. A grant sets the stored track as
     * that sound; an empty result array means the request was cancelled. The stored request is
     * cleared after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then offers the system write-settings screen. Request code 50 ties the
     * return to onActivityResult, which continues with the storage permission.
     */
    private void requestWriteSettings(
        final int requestType, final int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String messageText = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Continued in onActivityResult(int, int, Intent).
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.belnovik.ncstrapmusic"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(messageText, buttonHandler, cancelListener);
    }

    /**
     * From Android M writing system settings needs a separate grant that Settings.System.canWrite
     * reports; earlier versions need none, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean retVal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Shows live stream info once the stats fetch succeeds. Task and pending item are cleared at
     * once, and the dialog work is posted to the handler made on the UI thread, where dialogs must
     * be touched.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo fromInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty info is compared by reference to ShoutcastInfo.empty(), so only
                    // real fetched data fills the server section.
                    if (fromInfo != null && fromInfo != ShoutcastInfo.empty()) {
                        String newline =
                                System.getProperty("line.separator");

                        // A song title is added below the stream title after a blank line: stream
                        // "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
                        if (fromInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline +
                                    newline + fromInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusResId;
                        // Any nonzero server status counts as online.
                        statusResId = fromInfo.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        // Five lines are built: status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, the last without a trailing
                        // separator.
                        String statusText = getString(statusResId) + newline;

                        statusText += getString(
                                R.string.metadata_current_listeners,
                                fromInfo.currentListeners, fromInfo.uniqueListeners) + newline;

                        statusText += getString(
                                R.string.metadata_peak_listeners,
                                fromInfo.peakListeners) + newline;

                        statusText += getString(R.string.metadata_max_listeners,
                                fromInfo.maxListeners) + newline;

                        statusText += getString(R.string.metadata_bitrate,
                                fromInfo.bitrate);

                        trackInfoShoutcast = statusText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams have no tag data, so artist, album and year are blanked and
                    // their sections hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from the last bad one; with no bad uri recorded
     * yet, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String originalUrl) {
        return originalUrl != null && !originalUrl.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 is the progress dialog shown while it is loaded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each id once and onPrepareDialog runs on every
        // show, so content is filled there. removeDialog(3) discards the progress dialog so the
        // next show builds a new one.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whatButton) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling only acts while a task runs: it cancels the task, drops the pending
                // item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the info is meant to show and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingTextView =
                        trackInfoView.findViewById(R.id.artist_heading);

                View artistTextLine =
                        trackInfoView.findViewById(R.id.artist_line);

                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, server data and description follow one rule: a non-empty
                // value shows the heading, divider line and text; an empty or null value hides all
                // three with GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView =
                        trackInfoView.findViewById(R.id.album_heading);

                View albumTextLine =
                        trackInfoView.findViewById(R.id.album_line);

                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }

                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView =
                        trackInfoView.findViewById(R.id.year_heading);

                View yearTextLine =
                        trackInfoView.findViewById(R.id.year_line);

                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }

                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastTextLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextLine != null) {
                        shoutcastTextLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextLine != null) {
                        shoutcastTextLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView =
                        trackInfoView.findViewById(R.id.description_heading);

                View descriptionTextLine =
                        trackInfoView.findViewById(R.id.description_line);

                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextLine != null) {
                        descriptionTextLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the description text has been set and laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }

                    if (descriptionTextLine != null) {
                        descriptionTextLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts the fetch for pendingItem. Live streams use ShoutcastInfoTask unless their
            // uri is the last bad one, in which case the dialog shows without server data; other
            // tracks use the local loader for assets or the remote loader for uris.
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                @Override
                                public void onShoutcastInfoError(String uri, int errorCode) {
                                    // Only a bad stats page records the uri in lastBadHtml, so that
                                    // it is not asked again.
                                    if (errorCode == ShoutcastInfoTask.ERROR_NOT_HTML || errorCode == ShoutcastInfoTask.ERROR_BAD_STATS) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            // Kept in currentTask so cancelling the progress dialog or destroying
                            // the screen can cancel it.
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            break;
                        }

                        loadTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    pendingItem = item;
                    // Both outcomes clear the task and pending item and remove the progress
                    // dialog; success fills the fields and opens dialog 2, failure shows a toast.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            Toast.makeText(Audio371446.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    };

                    if (item.isAsset()) {
                        LocalTrackInfoLoader threadTask =
                                new LocalTrackInfoLoader(callback);

                        currentTask = threadTask;

                        try {
                            String itemPath = item.uri;
                            String playlistFolder = playlist.folder;

                            // Asset paths are joined with the playlist folder when it is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                itemPath = playlistFolder + "/" + itemPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(itemPath);
                            threadTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio371446.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader threadTask =
                                new RemoteTrackInfoLoader(callback);

                        currentTask = threadTask;
                        threadTask.execute(item.uri);
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and an error toast
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio371446.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Continues a ringtone request after the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 comes from requestWriteSettings. The grant is checked with canWriteSettings
        // rather than resultCode; with a request still stored the chain moves on to the storage
        // permission, otherwise the request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasTelephony = telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and telephony for ringtones; each failure shows a toast naming the sound type.
     * Passing all, SetRingtoneService gets the item, folder and type and reports back by
     * broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            String errorMessage =
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String errorMessage =
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));

                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.belnovik.ncstrapmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.belnovik.ncstrapmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers here pass only the three RingtoneManager types handled below; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Makes the given track current and asks the audio service to play it.
     */
    private void playTrack(int trackIndex) {
        // The index is set on the screen's playlist before the service gets it, so the service
        // starts from that track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; without an adapter or item nothing is sent.
        AudioItem selectedAudioItem = playlistAdapter != null ? (AudioItem)
                playlistAdapter.getItem(trackIndex) : null;

        if (selectedAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setUseCache(false);

            Intent audioIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            audioIntent.putExtra("com.belnovik.ncstrapmusic.extra.TRACK_INDEX", trackIndex);

            startService(audioIntent);
            // Dropping the cached title view lets updatePlaybackUi treat the title as missing and
            // restore it from the service.
            trackTitleView = null;

            // Without a binding the play intent is also used to bind, and the UI update waits for
            // onServiceConnected.
            if (!playbackBound) {
                bindingPending = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Builds "title (notes, artist, album)" from whichever of the three are non-empty, then
     * appends the uri for remote items. Example: title "Song", notes "Live", artist "Band", no
     * album gives "Song (Live, Band)". Without a title the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String sharingTrack = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackNotes = audioItem.notes;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                boolean hasNotes = trackNotes != null && trackNotes.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;

                sharingTrack = trackTitle;

                if (hasNotes || hasArtist || hasAlbum) {
                    sharingTrack += " (";

                    if (hasNotes) {
                        sharingTrack += trackNotes;

                        if (hasArtist) {
                            sharingTrack += ", " + trackArtist;
                        }

                        if (hasAlbum) {
                            sharingTrack += ", " + trackAlbum;
                        }
                    } else if (hasArtist) {
                        sharingTrack += trackArtist;

                        if (hasAlbum) {
                            sharingTrack += ", " + trackAlbum;
                        }
                    } else if (hasAlbum) {
                        sharingTrack += trackAlbum;
                    }

                    sharingTrack += ")";
                }

                if (audioItem.isRemote()) {
                    if (sharingTrack.length() > 0) {
                        sharingTrack += " ";
                    }

                    sharingTrack += audioItem.uri;
                }
            } else {
                String trackUri = audioItem.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    sharingTrack = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, sharingTrack);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int buttonId = view.getId();

        // Play hands this playlist to the service and asks for its current index, or 0 without a
        // playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.belnovik.ncstrapmusic.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // screen's current index moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Enables the seek bar only while the service plays this playlist and reads duration, position
     * and title from it; otherwise the bar is disabled and times, title and play button are reset.
     * The seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The maximum is the track duration, and positions use the same units, so
                    // progress values pass straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Restores the title when the activity was recreated while a track was loaded.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progressPosition = audioService.getCurrentPosition();

                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        setCurrentTime(TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackDuration = audioService.getDuration();

                    if (trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The polling runnable only starts while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text updates either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play or pause visibility follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hidePlaybackIndicator();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Without the menu item the request is recorded in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                // SHUFFLE keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                // ONE_TRACK switches to the single-track drawable; OFF and ALL_TRACKS share the
                // plain repeat drawable and differ only in tint.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so the active tint is
                    // what shows.
                    repeatView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // The playback mode read from the podcast preferences.
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * If true, audioService is bound. This boolean value must be
     * set to false when the service is detached.
     */
    private boolean playbackBound = false;

    /**
     * True from a bindService request until onStop; onStart skips binding while it is set.
     */
    private boolean bindingPending = false;
    private ImageButton pauseButton;

    /**
     * Receives SetRingtoneService outcomes, registered in onStart for its two actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnovik.ncstrapmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change before the base class supplies the retained object;
        // onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled, and the pending item and service reference are
        // dropped before the base teardown.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the screen's
     * playlist with the stored modes, are reconciled with the service and shown; a failed load
     * triggers an expansion; only ERROR_EXPANDING among the error statuses hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistMatches = true;

                // Computed before the playlist is replaced, against the old one. A missing service
                // means no match, while a service with no playlist counts as a match.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaylistMatches = false;
                }

                // Use the stored modes for the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist managerPlaylist =
                        Audio371446_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Syncing first copies the service's current track and player state onto the
                    // loaded playlist before the list is drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to the file at once.
                    savePlaylistToFile();

                    // When the service already played this playlist, or held none, it is given the
                    // new instance and its error count reset.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();

                    // A service paused on this playlist restarts the blink so the paused position
                    // flashes.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    isAudioCacheEnabled();
                }

                return;
            } else if ("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it again.
                expandPlaylist();
                return;
            } else if ("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that nothing is saved here; expandPlaylist
                // already asked the manager to save after expanding.
                boolean servicePlaylistMatches = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaylistMatches = false;
                }

                // Use the stored modes for the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist managerPlaylist =
                        Audio371446_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    isAudioCacheEnabled();
                }

                // The spinner hides even when the manager has no playlist, so it never stays up
                // after an expansion ends.
                hideRefreshSpinner();
                return;
            } else if ("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.STATUS");

                if (statusStr == null) {
                    return;
                }

                // The STATUS extra must name a PlaylistStatus constant exactly; Enum.valueOf
                // throws otherwise, while a missing extra returns above.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                switch (status) {
                    case ERROR_SAVING: {
                        return;
                    }

                    case ERROR_LOADING: {
                        return;
                    }

                    case ERROR_EXPANDING: {
                        hideRefreshSpinner();
                        break;
                    }

                    default:
                        break;
                }

                return;
            }
        }
    }

    /**
     * Keeps the current track of the given playlist in line with the track of the audio service
     * and hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only a service playlist isSameAs the new one is reconciled; a different one makes the
        // method return without handing anything over. The current index is taken from the
        // service's playlist if its item there matches the service's current item, otherwise the
        // new playlist is searched by item, then by uri. Example: the service plays an item at
        // index 4 that sits at index 2 in the reloaded file, so index 2 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem uriItem =
                                audioService.getCurrentItem();

                        if (uriItem != null) {
                            trackIndex =
                                    newPlaylist.indexOf(uriItem);

                            if (trackIndex == -1) {
                                trackIndex =
                                        newPlaylist.indexOfUri(uriItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current track as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied whenever the service holds a playlist, so rows can
                // show playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sets the mode on the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE, which getRepeatMode reads back. Menu choices pass null to skip the toast, since
     * the checkmark already shows the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reshuffles the screen's playlist. The service's playlist gets the mode too and is
     * reshuffled only when hasSameOrder reports a different order from this playlist, or this
     * screen has none; otherwise it is left as is.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null && !servicePlaylist.hasSameOrder(playlist)) ||
                            (playlist == null))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins and defaults to OFF when absent; the playlist, the service or OFF are
     * only used when getPrefs returns null. Enum.valueOf throws if the stored text is not a
     * constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            playlistRepeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (playlistRepeatMode == null) {
            if (playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    playlistRepeatMode = audioService.getRepeatMode();
                } else {
                    playlistRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return playlistRepeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistPlaylistMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            playlistPlaylistMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistPlaylistMode == null) {
            if (playlist != null) {
                playlistPlaylistMode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    playlistPlaylistMode = audioService.getPlaylistMode();
                } else {
                    playlistPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistPlaylistMode;
    }

    /**
     * Creates the adapter once with this screen as item and context listener, and afterwards only
     * swaps its playlist. It then scrolls to the saved listIndex and runs a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter existingPlaylistAdapter = recyclerView.getAdapter();

        if (existingPlaylistAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio371446));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) existingPlaylistAdapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            int listIndex =
                    sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track wins over a plain autoplay request, and either plays only when the
            // service is stopped, or paused on another playlist. autoPlayTrack is cleared either
            // way; autoPlayPending is cleared by the line after the branches.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Seeds the manager with an empty builder playlist carrying the id, stored modes and class
     * name, then starts EXPAND with the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING makes the manager write the file, and the result returns as
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.belnovik.ncstrapmusic.Audio371446.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio371446_PlaylistManager.class);

        Playlist.BuiltInPlaylistBuilder builder = new Playlist.BuiltInPlaylistBuilder(this);
        builder.id = "Audio371446/playlist_838868_750743_371446";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Audio371446_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371446_track_files);
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371446_track_titles);
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371446_track_descriptions);
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371446_track_types);
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME",
                "Audio371446_playlist.json");
        intent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the given message in a reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the TextView instance variable (totalTimeView) is null, finds it
     * in the view. Then, if that TextView is not null, updates its text.
     */
    private void setTotalTime(String newTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newTimeString);
        }
    }

    /**
     * If the TextView instance variable (currentTimeView) is null, find it in
     * the view. Then, if that TextView view is not null, update the text in
     * that TextView.
     */
    private void setCurrentTime(String newTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newTimeString);
        }
    }

    /**
     * statusText is set even when the view is missing, so it is still saved and compared against
     * no_track.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Brings the cache state of each playlist item in line with the files on disk and the
     * state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, the service and the cache
         * service through it.
         */
        Audio371446 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean tracksChanged = false;

            // Nothing happens without a playlist or a cache service, and the task then reports no
            // change.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is compared instead, so no row counts
                    // as the one playing.
                    AudioItem servicePlaying = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    tracksChanged = false;

                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(servicePlaying);

                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A cached flag is dropped when caching is off or its file is
                                // gone. A DOWNLOADED entry without the flag becomes cached if its
                                // file exists, otherwise its state goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        tracksChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    tracksChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when auto download is on, for
                                // downloadable tracks that are not live streams. PLAYING or
                                // STREAMING entries that are no longer the service's current track
                                // become STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isPlaying)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    tracksChanged = true;
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is skipped when the service is in
                            // any other state.
                            if (currentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }

                                tracksChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED state are reconciled
                    // against the files; playback states are left alone.
                    int itemCount = activity.playlist.size();
                    tracksChanged = false;

                    // The loop checks isCancelled on each item, so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                tracksChanged = true;
                            }
                        }
                    }
                }
            }

            return tracksChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean tracksChanged = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled,
            // since a cancelled task belongs to a stopped screen.
            if (!isCancelled() && tracksChanged && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
