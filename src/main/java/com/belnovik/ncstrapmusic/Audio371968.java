/*
 * Shows a playlist of audio tracks and drives a bound AudioService that plays them. onCreate
 * either builds the playlist from resource arrays or asks Audio371968_PlaylistManager to load or
 * expand it, and the manager answers through local broadcasts. onStart binds the player service
 * and registers three local receivers; onStop saves, unbinds and unregisters them. The activity's
 * playlist and the service's playlist are kept in step, and isSameAs decides whether the list on
 * screen is the one playing, which gates every control update. Shuffle and repeat modes persist in
 * a preference file and are pushed to both lists. Context menu entries route to playback, cache
 * downloads, sharing, track info dialogs and setting a track as a system sound after permission
 * steps.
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
 * Acts as the listener for its own control buttons and for the playlist adapter's item and
 * context-menu callbacks, which is why refreshPlaylistList passes this three times to the adapter.
 * State lives in fields of this activity, and CacheSyncTask's doInBackground reads some of them
 * from a background thread.
 */
public class Audio371968 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ContextListener
{
	private static boolean dialogsEnabled = true;

	@Override
	protected boolean isParentReachable()
	{
		// Asks the static checker declared below, with the "material" key, whether a parent screen
		// can be reached. Because the checker is static, one object serves every instance of this
		// activity.
		return parentReachability.isReachable(this, "material");
	}

    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio371968_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Background colour from the last toolbar swatch other than -1; set by onToolbarSwatchReady
	 * and painted onto the music controls bar.
	 */
	private int toolbarSwatchColor;

	private String statusText;
	/**
	 * -1 marks the theme colour index as not yet resolved. onCreate fills it from
	 * ThemeColors.getIndex, and the share actions use it to fetch a fallback title when no track
	 * text is available.
	 */
	int accentColor = -1;

	/**
	 * Set on connection and cleared only in onDestroy. Between onStop and the next
	 * onServiceConnected it still points at the service last bound, and each use checks it for
	 * null.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its result is applied only when the task has not been
     * cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts it. Saved across recreation so a pending expansion keeps its
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh item
     * or removes it.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and list are ready. onCreate sets it false, and
     * the connection callback and refreshPlaylistList reset it after acting on it.
     */
    private boolean startFromFirstTrack;

    private Playlist playlist;
    private AudioCacheConnection cacheHelper;
    /**
     * Playback mode read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Tint for active controls and text; this literal is only a default until applyToolbarColors
     * replaces it. secondaryColor is the matching tint for the inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none is pending. It
     * is reset to -1 as soon as it has been considered, whether or not it was played.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Bound from onStart and playTrackAt. On connect it adopts or supplies the service's playlist,
     * redraws the controls and then handles a pending automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the checks that follow allow for
			// audioService being null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshNowPlayingUi();
			// The blinker flashes the time label, so it starts here only when the service is
			// paused on this same playlist.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.State.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

            // Three cases: the service has no tracks, so it takes this list; the service holds a
            // matching list by isSameAs, so the activity shows the service's copy, whose current
            // index and state are live; or it holds another list, which is left alone. Each
            // handover also resets errorCount and turns the cache off.
            if ((playlist != null) && (audioService != null))
            {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					// Transfer the current playlist to the audio service
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setUseCache(false);
				}
				else if (playlist.isSameAs(serviceList))
                {
					// Show the audio service's copy of this playlist
					playlist = serviceList;
					audioService.errorCount = 0;
					audioService.setUseCache(false);

					// Update the list
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// A track requested through the AutoPlayTrack extra can only start once the
				// service is connected. Like any automatic start it plays only when the service is
				// stopped, or paused on a different playlist, and it is reset to -1, so a later
				// reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirstTrack = false;
				}
				else if (startFromFirstTrack)
				{
					playTrackAt(0);
					startFromFirstTrack = false;
				}

            } // if ((playlist != null) && (audioService != null))
			// The icons follow the stored modes, which may differ from what the layout showed
			// before the service connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

    /**
     * On connect it points the cache service at the shared cache file and merges the records of
     * this playlist's own cache file into it through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Set which cache file we will use
			audioCacheService.setCurrent("audio_cache.dat");

			// Merge playlist-specific cache records into main cache
			audioCacheService.mergeAndDelete("Audio371968_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

    /**
     * serviceBound turns true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so a second onStart or playTrackAt before the connection arrives does
     * not bind again. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingConfig;

    /**
     * Each flag gates one entry of the track context menu, and onContextItemSelected checks the
     * same flag again before acting; shareMenuEnabled gates the options-menu share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

	/**
	 * Blink phase for the time label: the next blinker tick shows the label when this is true and
	 * hides it otherwise, then flips it.
	 */
	private boolean labelVisible = false;

	/**
	 * A Handler built with no Looper argument uses the thread that creates the activity, the main
	 * thread, so runnables posted from loader callbacks run where dialogs and views may be
	 * touched.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips labelVisible; resetBlinker stops the ticks and makes the label
			// visible again.
			if (currentTimeView != null)
			{
				if (labelVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second while it plays. It reschedules itself only when
	 * isPlaying is true, so polling ends by itself on pause or stop, and refreshNowPlayingUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int seekPosition;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					seekPosition = audioService.getCurrentPosition();

					// The service reports -1 when no position is known, and the label then reads
					// 0:00.
					if (seekPosition != -1)
			        {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
			        }
			        else
			        {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
			        }
					if (audioService.isPlaying())
					{
		            	// The repost goes through the seek bar; after onStop clears the seekBar
		            	// field, the next run finds it null and stops reposting.
		            	seekBar.postDelayed(progressUpdater, 1000L);
					}
		    	}
		    }
		}
	};

    /**
     * Named preference file holding the shuffle and repeat modes. The list scroll position and
     * player state go instead to getPreferences, the activity's own file.
     */
    private static final String PREFS_NAME = "com.belnovik.ncstrapmusic.AudioActivity";

    /**
     * True only when both lists exist and isSameAs matches them; this gates every control update
     * coming from service broadcasts.
     */
    private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// True when track info was showing or being fetched before recreation; it keeps onCreate
		// from loading the playlist file with the one-day age limit.
		boolean restoringTrackInfo;

		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio371968_activity_title);

		// The controls layout is inflated into the stub once. NO_ID keeps the ids from the
		// music_controls layout itself, so the button and label lookups below find them.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// Fields are looked up only when still null, the same lazy pattern used by
		// setPlayPauseVisible and the time and title setters.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size lets RecyclerView skip relaying out the list view itself when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ThemeColors.getIndex(this);
		}

        // Every key read here is written by onSaveInstanceState under the same name, so renaming
        // one side without the other loses that value.
        if (savedInstanceState != null)
		{
	        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = restoringTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // A saved pending item means the progress dialog was up when the activity went away,
	        // which also counts as restoring track info.
	        if (gettingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // Puts back the last title text at once, before the service connects.
	        if (statusText != null) {
				setTrackTitle(statusText);
			}
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		else
		{
			restoringTrackInfo = false;
		}

        Intent intent = getIntent();
		// A recreated screen does not take the launching intent's track again.
		if (intent != null && savedInstanceState == null)
		{
	        // getIntExtra returns -1 when the extra is absent, which means no automatic start.
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

	    startFromFirstTrack = false;

    	// When the manager is idle, an expandable list is requested from the saved file and a
    	// built-in list is built here from the resource arrays. When the manager is busy, its
    	// later broadcast supplies the list, and only the flags and spinner are set up now.
    	if (!Audio371968_PlaylistManager.isLoadingOrExpanding(this))
    	{
    		// The Playlist Manager is not loading or expanding the playlist
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio371968_track_types, R.array.Audio371968_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the playlist file; accept a file up to a day old unless track info is being restored
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A built-in list needs no manager: four resource arrays give files, titles,
				// descriptions and types, and the stored shuffle and repeat modes are applied
				// before build.
				Playlist.BuiltInPlaylistBuilder playlistBuilder = new Playlist.BuiltInPlaylistBuilder(this);

				// Set playlist parameters
				playlistBuilder.id = "Audio371968/playlist_838868_750743_371968";

				// Set the track list items
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio371968_track_files, R.array.Audio371968_track_titles, R.array.Audio371968_track_descriptions, R.array.Audio371968_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.playlistMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();

        		playlistBuilder.activityClassName = getClass().getName();

				playlist = playlistBuilder.build();
				// Sets or updates the adapter and restores the scroll position; with the service
				// not yet bound its autoplay step does nothing, leaving the request for
				// onServiceConnected.
				refreshPlaylistList();
			}
		}
		else
		{
			// The Playlist Manager is busy with the playlist
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are computed here; on recreation the values restored
				// from the bundle are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio371968_track_types, R.array.Audio371968_track_files);
			}

			// Only expansion shows a spinner; a load in progress gets no visible sign.
			if (Audio371968_PlaylistManager.isExpanding(this))
			{
				// The Playlist Manager broadcasts a message once the playlist has been expanded
	            startRefreshSpinner();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the rotation of the display
        final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text colour of the toolbar theme.
        applyToolbarColors(-1);
	}

	/**
	 * Resolves primaryColor and secondaryColor and tints every player control with them. A
	 * swatchBackColor of -1 selects the toolbar theme's text colour; a swatch of opaque white,
	 * whose int value is also -1, is handled the same way. secondaryColor is the theme's inactive
	 * form of primaryColor, or primaryColor itself when the attribute is absent. Shuffle and
	 * repeat start with secondaryColor and are tinted again by updateShuffleIcon and
	 * updateRepeatIcon.
	 */
	private void applyToolbarColors(int swatchBackColor)
	{
        if (swatchBackColor == -1)
        {
            // A theme id of 0 means the attribute is not set, and primaryColor keeps its current
            // value.
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
            	primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapWithTheme(this, themeResId));
            }
        }
        else
        {
            primaryColor = swatchBackColor;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
        	secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, themeResId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
        	playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
        	pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
        	trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
        	timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
        	prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
        	nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
        	shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
        	repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
        	timeTotalView.setTextColor(primaryColor);
        }
	}

	/**
	 * Paints the controls bar with the toolbar swatch and tints the controls with auxColor; -1 for
	 * backColor leaves the background unchanged, and -1 for auxColor falls back to the theme text
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int auxColor)
	{
	    if (backColor != -1)
	    {
			toolbarSwatchColor = backColor;
		    LinearLayout playerCategory = (LinearLayout)findViewById(R.id.music_controls);
		    if (playerCategory != null)
		    {
		    	playerCategory.setBackgroundColor(toolbarSwatchColor);
	    	}
	    }
        applyToolbarColors(auxColor);
    }

	private static String getEventName()
	{
		// Lower-cases the type label, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Binds the player service and registers the three local receivers. bindRequested is set
     * before bindService, so repeated starts before the connection arrives bind once. Each
     * receiver is created only when its field is null, and onStop unregisters and nulls them, so
     * each start registers one of each.
     */
    @Override
    protected void onStart()
	{
		PlaybackMode currentPlayer;

		super.onStart();

		currentPlayer = PodcastPreferences.getPlaybackMode(this);
		playerType = currentPlayer;
        if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action and PLAYER_TYPE 0 travel on the bind intent; the play button sends
			// the same PLAYER_TYPE value.
			Intent bindIntent = new Intent("com.belnovik.ncstrapmusic.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Register to be notified of player state changes
			IntentFilter filter = new IntentFilter("com.belnovik.ncstrapmusic.broadcast.STATE_CHANGED");

			// Register to be notified when the track text changes
			filter.addAction("com.belnovik.ncstrapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");

			// Register to receive notifications to update the seekbar
			filter.addAction("com.belnovik.ncstrapmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.belnovik.ncstrapmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.belnovik.ncstrapmusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
			{
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }
        if (setRingtoneReceiver == null)
		{
			// Register to be notified when a ringtone has been set
			IntentFilter filter = new IntentFilter("com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belnovik.ncstrapmusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
			{
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
		}
        if (playlistManagerReceiver == null)
		{
			// Register to be notified of playlist loading, saving and expanding
			IntentFilter filter = new IntentFilter("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
			{
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
		}

        // Draws the controls from whatever audioService holds now; onServiceConnected draws them
        // again once the new binding arrives.
        refreshNowPlayingUi();
	}

    /**
     * On return from the stopped state an expandable list is refreshed from the manager's last
     * status: EXPANDED starts a new expansion and SAVED reloads the file with a one-day age limit.
     * Other statuses do nothing here.
     */
    @Override
    protected void onRestart()
	{
		PlaylistStatus status;

		super.onRestart();

        if (playlistExpandable)
		{
			AdsHelper.refresh();

			status = Audio371968_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
		}
    }

    @Override
    protected void onResume()
	{
    	super.onResume();
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the list position, player state and current track each time the screen leaves the
	 * foreground, so they are written before the process may be killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

        retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Create the ads
		AdsHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Mirrors onStart. The playlist file is saved only when the manager is neither saving nor
	 * expanding, so two writes of the same file do not overlap. Unbinding also happens when a bind
	 * was only requested, since unbindService drops a pending binding too.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        if (playlistExpandable && !Audio371968_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
        }
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// With titleView null, refreshNowPlayingUi treats the title as not shown and writes it
		// again; seekBar is looked up again the same way.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// The loader is cancelled here rather than in onStop, so a fetch can finish while the
		// screen is merely stopped.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save the state of the track info dialogs and the player controls
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Everything written here is read back in onCreate under the same keys.
		super.onSaveInstanceState(savedInstanceState);

		// Save the state of the progress dialog
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the state of the track info dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while it shows; otherwise no
		// scroll value is written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the manager's EXPAND action. The list skeleton carries only id, source, modes and
	 * activity name and goes over through setLoadedPlaylist; the tracks come from the resource
	 * array ids in the intent. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and
	 * both stop the spinner started here. The id is the same string onCreate gives the built-in
	 * list.
	 */
	private void expandPlaylist()
	{
		Intent startIntent = new Intent("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371968_PlaylistManager.class);

		Playlist.BuiltInPlaylistBuilder playlistBuilder = new Playlist.BuiltInPlaylistBuilder(this);

		// Set playlist parameters
		playlistBuilder.id = "Audio371968/playlist_838868_750743_371968";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.playlistMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();

		playlistBuilder.activityClassName = getClass().getName();

		Audio371968_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371968_track_files);
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371968_track_titles);
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371968_track_descriptions);
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371968_track_types);
		// loadPlaylistFile and savePlaylistFile use the same file name.
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", "Audio371968_playlist.json");

		// Save the playlist after it is expanded
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startIntent);
		startRefreshSpinner();
	}

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the listIndex saved by savePlaybackState. With the service connected it also
     * handles a pending start the same way onServiceConnected does.
     */
    private void refreshPlaylistList()
	{
    	if (recyclerView == null)
		{
    		// The playlist list view is not yet instantiated
    		return;
		}
    	if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371968));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

    	// Restore the position where the user was in the playlist
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
    	}
    	if ((playlist != null) && (audioService != null))
        {
			boolean playingDesiredPlaylist;

			// An autoplay request plays only when the service is stopped, or paused on another
			// list, and it is cleared either way. Example: AutoPlayTrack 3 while the service plays
			// a different list leaves that playback running and drops the request.
			if (autoPlayTrack >= 0)
        	{
				playingDesiredPlaylist = playlist.isSameAs(audioService.getPlaylist());
        		if ((audioService.isStopped() ||
						(audioService.isPaused() && !playingDesiredPlaylist)))
	    		{
		    		playTrackAt(autoPlayTrack);
	        	}
				autoPlayTrack = -1;
			}
			else
			{
				// Without any start request nothing more happens, and startFromFirstTrack keeps
				// its value.
				if (!startFromFirstTrack)
				{
					return;
				}
				playingDesiredPlaylist = playlist.isSameAs(audioService.getPlaylist());
        		if ((audioService.isStopped() ||
						(audioService.isPaused() && !playingDesiredPlaylist)))
	    		{
		    		playTrackAt(0);
	        	}
			}
			startFromFirstTrack = false;
        }
    }

	@Override
	public final void onItemSelected(final int itemPosition)
	{
		// Negative positions, such as -1, are ignored.
		if (itemPosition < 0)
		{
			return;
		}

		// The user has selected a track
        playTrackAt(itemPosition);

		getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index first, so the play button later resumes at this track even
     * with no service. Playback needs an adapter item at the index and a service reference; the
     * list goes to the service and the index rides in the TRACK_INDEX extra of a start intent.
     * Without a binding, the same intent is used to bind and onServiceConnected redraws the
     * controls; otherwise they are redrawn at once.
     */
    private void playTrackAt(int trackIndex)
	{
    	// Remember which track would currently be played
    	if (playlist != null)
    	{
			playlist.setCurrentIndex(trackIndex);
    	}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if ((audioItem != null) && (audioService != null))
		{
			// Transfer the current playlist to the audio service, then start playing
			audioService.setPlaylist(playlist);

			audioService.errorCount = 0;
			audioService.setUseCache(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.belnovik.ncstrapmusic.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);

			// Makes the next refresh write the title of the new track.
			titleView = null;

    		if (!serviceBound)
			{
    			bindRequested = true;
				bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
    		}
    		else
    		{
    			refreshNowPlayingUi();
    		}
		}
    }

    private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Each key holds an enum name written with name() and read back with valueOf. The shuffle mode
     * is stored under the text "PLAYLIST_MODE", matching the playlistMode field.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity's list, the indicator
     * icon and the preference file, which commit writes synchronously. A null or empty
     * toastMessage shows no toast, as the menu items use it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
    	{
    		playlist.repeatMode = mode;
    	}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
        if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

    /**
     * Shuffles the activity's list when SHUFFLE is chosen, then updates the service's list, which
     * is shuffled itself only when there is no local list or hasSameOrder reports a different
     * order. Choosing SEQUENTIAL changes the mode field only; nothing here puts the tracks back in
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE)
    		{
       			playlist.shuffle();
    		}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.playlistMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
	    	{
				if ((playlist == null) || !serviceList.hasSameOrder(playlist))
				{
		    		serviceList.shuffle();
				}
		    }
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
        if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(SHUFFLE_MODE, mode.name());
				edit.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

    /**
     * The default given to getString is OFF's name, so with a preference file the result is never
     * null and the fallbacks below apply only when getPrefs returns null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

        if (prefs != null)
		{
        	mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	    }
		if (mode == null)
		{
	    	if (playlist != null)
	    	{
	    		mode = playlist.repeatMode;
	    	}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
    	return mode;
	}

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

        if (prefs != null)
		{
        	mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	    }
		if (mode == null)
		{
			if (playlist != null)
	    	{
	    		mode = playlist.playlistMode;
	    	}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
    	return mode;
	}

	/**
	 * Saves to the activity's own preferences. findFirstCompletelyVisibleItemPosition returns
	 * NO_POSITION (-1) when no row is fully visible, and that is stored as 0, so
	 * refreshPlaylistList scrolls to the top. The player state name and current index are saved
	 * alongside when a list exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
	        SharedPreferences prefs;

	        // Remember which track the user was viewing in the playlist
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == RecyclerView.NO_POSITION)
			{
	        	listIndex = 0;
			}

	    	prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
			{
	        	SharedPreferences.Editor edit = prefs.edit();
		        if (edit != null)
				{
		        	edit.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
		        }
	        }
		}
    }

    /**
     * Share becomes an action icon when enabled. The refresh item is kept only for expandable
     * lists, and its reference is held so the spinner can be attached; a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
			    startRefreshSpinner();
			}
        }
		else
		{
			refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry, and an unrecognised repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;
		Playlist.ShuffleMode shuffleMode;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (menuItem != null)
				{
        			menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int idOfChecked;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
						idOfChecked = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						idOfChecked = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						idOfChecked = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(idOfChecked);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and super's result for the rest. The shuffle items change the
     * mode but leave handled false, so super decides their return value. The repeat items act only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;

        final int itemId = item.getItemId();
        // This item only reports that there is no current track.
        if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
		}
        else if (itemId == R.id.refresh)
		{
			// The scroll position is saved before the expansion replaces the list.
			savePlaybackState();
            expandPlaylist();
	        getEventName();
			getActivityTitleForAnalytics();
            handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
        else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
        else if (itemId == R.id.repeat_mode_off)
		{
        	if (playlist != null)
			{
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
        else if (itemId == R.id.repeat_mode_all)
		{
        	if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
        else if (itemId == R.id.repeat_mode_single)
		{
        	if (playlist != null)
			{
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
        else if (itemId == R.id.stop)
		{
            if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
		}
        else if (itemId == R.id.share)
		{
    		// Share text is chosen in order: the service's now-playing text when a track is
    		// loaded, with a remote item's URI appended after a space; else describeNowPlaying of
    		// the list's current item; else listening_to with the title from ThemeColors. The
    		// no_track placeholder text is not shared.
    		String shareText = "";

			String trackTitle;

			// Format the content to share

			if ((audioService != null) && audioService.isTrackLoaded())
			{
				trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) && item2.isRemote())
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + item2.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        	{
				shareText = describeNowPlaying(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to,
						ThemeColors.getTitle(this, accentColor));
			}

			// Generate an Intent for sharing

    		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

    		startActivity(shareIntent);
            handled = true;
		}

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids encode the action and item ids carry the track position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid position adds nothing, and the ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition)
	{
		AudioItem item;

		if ((playlist == null) || !playlist.isValidIndex(itemPosition))
		{
			return;
		}
        item = playlist.getItem(itemPosition);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
		}
        if (notificationMenuEnabled)
		{
			menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
		}
        if (alarmMenuEnabled)
		{
    		menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
        if (contextShareEnabled)
		{
    		menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * Dispatches on group id and treats the item id as the track index. Groups 1 to 3 need
     * WRITE_SETTINGS and then storage permission before setAsSound. Groups 11 to 19 are handled
     * here but not added by onCreateContextMenu. Each listed group returns true even when its
     * conditions were not met; unlisted groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        final int itemId = item.getItemId();
        final int groupId;
        boolean updatePlaylist;

		if (itemId == -1)
		{
        	return super.onContextItemSelected(item);
		}

		updatePlaylist = false;
    	groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				if (ringtoneMenuEnabled)
				{
		            if (canWriteSettings())
					{
						requestStoragePermissionThenSet(1, itemId);
			        }
					else
					{
						requestWriteSettingsThenSet(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
		            if (canWriteSettings())
					{
						requestStoragePermissionThenSet(2, itemId);
			        }
					else
					{
						requestWriteSettingsThenSet(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
		            if (canWriteSettings())
					{
						requestStoragePermissionThenSet(3, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(3, itemId);
					}
				}
				break;

			case 4:
				if (contextShareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String shareText = describeNowPlaying(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
										ThemeColors.getTitle(this, accentColor));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Remembers the item and shows dialog 3; onPrepareDialog for that id starts the actual
			// fetch.
			case 6: // Track info
				AudioItem audioItem;
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Downloads a track and asks for playback afterwards. The play request for
			// AudioService, with track index, playlist id, manager prefix, title and a
			// PendingIntent that loads the playlist file, is wrapped in a PendingIntent and given
			// to the cache service along with the download.
			case 11: // Download the track, then play it
				if (playlist != null)
				{
					AudioItem audioItem2 = playlist.getItem(itemId);
					if ((audioItem2 != null) && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream())
					{
						// The play request code is drawn before the load intent's code, so the two
						// codes differ.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem2.title;
						Intent playIntent = new Intent("com.belnovik.ncstrapmusic.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belnovik.ncstrapmusic.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio371968_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.belnovik.ncstrapmusic.extra.TITLE", title);
						}
						Intent loadIntent = Audio371968_PlaylistManager.createLoadIntent(this, "Audio371968_playlist.json");
						// Two calls to IdGenerator.next() give the load intent and the autoplay
						// intent different request codes. PendingIntents created with the same
						// request code and an equal intent are reused, so distinct codes keep the
						// two from collapsing into one.
						playIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// Uses the bound cache service when there is one, otherwise sends the
							// same request as a DOWNLOAD start intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem2.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.belnovik.ncstrapmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belnovik.ncstrapmusic.extra.FROM_URI", audioItem2.uri);
								downloadIntent.putExtra("com.belnovik.ncstrapmusic.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belnovik.ncstrapmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same routing as group 11 without an autoplay request; live streams are not
			// downloaded.
			case 12: // Download the track without playing it
				if (playlist != null)
				{
					AudioItem audioItem2 = playlist.getItem(itemId);
					if ((audioItem2 != null) && audioItem2.isDownloadable())
					{
						if (!audioItem2.type.isLiveStream())
						{
							String filePath = audioItem2.uri;
							if (audioCacheService != null)
							{
								audioCacheService.download(filePath);
							}
							else
							{
								Intent downloadIntent = new Intent("com.belnovik.ncstrapmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belnovik.ncstrapmusic.extra.FROM_URI", filePath);
								downloadIntent.putExtra("com.belnovik.ncstrapmusic.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent route here.
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem2 = playlist.getItem(itemId);
					if (audioItem2 != null)
					{
						audioCacheService.cancelDownload(audioItem2.uri);
					}
				}
				break;

			case 14: // Play the track
				playTrackAt(itemId);

		        getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15: // Play the track
				playTrackAt(itemId);

		        getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this list and the chosen track is its
			// current one, so a menu on another row leaves playback alone.
			case 16: // Pause
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.errorCount = 0;
					audioService.setUseCache(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17: // Stop audio
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.errorCount = 0;
					audioService.setUseCache(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the current track playback seeks to 0 and its saved progress is reset; for
			// another track only the saved progress is reset, which needs the cache service. The
			// rows are redrawn when something changed.
			case 18: // Reset audio to the beginning
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.errorCount = 0;
						audioService.setUseCache(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						updatePlaylist = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						updatePlaylist = true;
					}
					if (updatePlaylist)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy through the bound cache service or a DELETE start intent.
			case 19: // Delete audio file
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent deleteIntentStart = new Intent("com.belnovik.ncstrapmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntentStart.putExtra("com.belnovik.ncstrapmusic.extra.FROM_URI", audioItem.uri);
							startService(deleteIntentStart);
						}
					}
				}
				break;

			default:
		    	return super.onContextItemSelected(item);
		}

        return true;
	}

    // Pending request to set a track as ringtone, notification or alarm sound
    private int pendingRingtoneType = -1;
    /**
     * The pending request outlives the rationale dialog, the system settings screen and the
     * permission prompt; -1 in either field means none. Each path that ends the request, granted
     * or not, sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The type, 1 to 3, doubles as the permission request code, which onRequestPermissionsResult
     * maps back to a RingtoneManager type. With storage permission already granted the sound is
     * set at once. Otherwise a rationale dialog comes first when the system asks for one, and
     * refusing or cancelling it drops the pending request.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio371968.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

    // Handle the result of the request for file save permission
    @Override
    public void onRequestPermissionsResult(int type, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 come from requestStoragePermissionThenSet. An empty grantResults,
		// as when the request is interrupted, counts as a denial. The pending request is cleared
		// afterwards in every case.
		switch (type)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(type, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
    }

    /**
     * Kept apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Explains the need, then opens the system screen where the user lets this package modify
     * system settings; onActivityResult continues with the storage permission step.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.belnovik.ncstrapmusic"));
						startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
    }

	/**
	 * Before API 23 WRITE_SETTINGS needs no runtime grant, so it counts as held.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

    /**
     * Track info dialog state. These fields go through the instance state bundle, so the dialog
     * text and scroll position survive recreation.
     */
    boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows; null when no fetch is
     * pending.
     */
    AudioItem gettingTrackInfoItem;
    ImageLoadTask trackInfoLoader;
    /**
     * URI of the last stream that gave no usable metadata; onPrepareDialog does not fetch it
     * again. It is written in loader callbacks and read on the UI thread, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Posts to the main-thread handler, removes progress dialog 3 and fills the dialog fields,
     * then shows dialog 2, whose onPrepareDialog copies them into views. With metadata, the
     * stream's song title goes under the item title after a blank line, and a five-line block
     * lists status, current and unique listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoLoader = null;
		gettingTrackInfoItem = null;

    	if (handler != null)
		{
			handler.post(new Runnable()
			{
			    @Override
			    public void run()
			    {
        			removeDialog(3);
					// != compares references, so this excludes the object ShoutcastInfo.empty()
					// returns.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						// The platform line separator splits the title and metadata lines.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
									info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// Any non-zero serverStatus counts as online.
						sb.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
						trackInfoShoutcast = sb.toString();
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
		    		isNewTrackHtml(item.uri);
		        }
			});
    	}
	}

	private boolean isNewTrackHtml(String uri)
    {
    	return (uri != null) && !uri.equals(lastBadHtml);
    }

	/**
	 * Dialog 2 shows track info from a layout kept in trackInfoView, which onSaveInstanceState
	 * reads for the scroll position; both ways of closing it clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog for the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);

	            dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

		        // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
		        // builds a new one and onPrepareDialog fetches again.
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		            @Override
		            public void onCancel(DialogInterface dialog)
					{
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
		        			removeDialog(3);
						}
		            }
		        });
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before each display of a managed dialog, so the work for each id happens every time it
	 * is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		boolean artistPresent;
		boolean albumPresent;
		boolean yearPresent;
		boolean shoutcastPresent;

		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Each section, heading, rule and text, shows only when its value is non-empty and is
			// hidden with GONE otherwise; an empty title shows track_has_no_title.
			case 2:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
			    	}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					artistPresent = !((trackInfoArtist == null) || (trackInfoArtist.length() == 0));
					if (artistPresent)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
			    		}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
			    		}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					albumPresent = !((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0));
					if (albumPresent)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					yearPresent = !((trackInfoYear == null) || (trackInfoYear.length() == 0));
					if (yearPresent)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					shoutcastPresent = !((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0));
					if (shoutcastPresent)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View heading6View = trackInfoView.findViewById(R.id.description_heading);
					View heading5View = trackInfoView.findViewById(R.id.description_line);
					TextView heading4View = (TextView)trackInfoView.findViewById(R.id.description_text);
					// artistPresent is reused here to mean that a description exists.
					artistPresent = !((trackInfoDescription == null) || (trackInfoDescription.length() == 0));
					if (artistPresent)
					{
						if (heading6View != null)
						{
							heading6View.setVisibility(View.VISIBLE);
						}
						if (heading5View != null)
						{
							heading5View.setVisibility(View.VISIBLE);
						}
						if (heading4View != null)
						{
							heading4View.setText(trackInfoDescription);
							heading4View.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the text height
							// is known and the saved offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
								    @Override
								    public void run()
								    {
								        scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
							}
						}
					}
					else
					{
						if (heading6View != null)
						{
							heading6View.setVisibility(View.GONE);
						}
						if (heading5View != null)
						{
							heading5View.setVisibility(View.GONE);
						}
						if (heading4View != null)
						{
							heading4View.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starting the fetch here means it starts each time dialog 3 is shown.
			case 3:
			{
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					// Live streams get Shoutcast metadata unless their URI is the last one that
					// failed, in which case the dialog shows the plain item info at once. Other
					// tracks read their tags through a local asset loader or a remote loader.
					if (item.type.isLiveStream())
					{
						// A live stream: fetch its shoutcast metadata unless it failed before
						if (isNewTrackHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							ShoutcastInfoTask.Listener metadataListener = new ShoutcastInfoTask.Listener()
							{
								@Override
								public void onShoutcastInfoLoaded(ShoutcastInfo info)
								{
									// Remember a stream that gave no metadata
									if ((info == null) || (info == ShoutcastInfo.empty()))
									{
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}

								@Override
								public void onShoutcastInfoError(String uri, int status)
								{
									// A bad stats page is not asked for again
									if ((status == ShoutcastInfoTask.ERROR_NOT_HTML) || (status == ShoutcastInfoTask.ERROR_BAD_STATS))
									{
										lastBadHtml = uri;
									}
								}
							};

		    				ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(metadataListener);
		    				trackInfoLoader = metadataTask;
					    	metadataTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						TrackInfoListener trackInfoListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year)
							{
								trackInfoLoader = null;
								gettingTrackInfoItem = null;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}

							@Override
							public void onTrackInfoFailed()
							{
								trackInfoLoader = null;
								gettingTrackInfoItem = null;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio371968.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						};

						if (item.isAsset())
						{
							// This is a local file, so we need to open it as an asset
							LocalTrackInfoLoader localTrackInfoLoader = new LocalTrackInfoLoader(trackInfoListener);
							trackInfoLoader = localTrackInfoLoader;
							try
							{
								// Asset paths are relative to the playlist folder when it is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
								// empty folder leaves the uri as the path.
								String assetPath = item.uri;
								String folder = playlist.folder;
								if ((folder != null) && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}
								localTrackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// An asset that cannot be opened clears the pending fetch and
								// reports the error on the main thread.
								e.printStackTrace();
								trackInfoLoader = null;
								gettingTrackInfoItem = null;
    							if (handler != null)
								{
									handler.post(new Runnable()
									{
									    @Override
									    public void run()
								    	{
						        			removeDialog(3);
											Toast.makeText(Audio371968.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
							    }
							}
						}
						else
						{
							RemoteTrackInfoLoader remoteTrackInfoLoader = new RemoteTrackInfoLoader(trackInfoListener);
							trackInfoLoader = remoteTrackInfoLoader;
							remoteTrackInfoLoader.execute(item.uri);
						}
					}
				}
				else
				{
    				// With no item to fetch, the progress dialog is removed with an error toast.
    				if (handler != null)
					{
						handler.post(new Runnable()
						{
						    @Override
						    public void run()
						    {
		    					removeDialog(3);
								Toast.makeText(Audio371968.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						    }
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * The outcome is decided by checking canWriteSettings again; resultCode is not consulted.
	 * Granted with a pending request, the flow moves on to the storage permission step; otherwise
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
					{
						// Go back and request permission to access storage
						requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * with no phone radio, counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Requires external storage in the "mounted" state. A valid track that is not a live stream
     * goes to SetRingtoneService with the playlist folder and type; a ringtone is refused on
     * devices without telephony. Each failure shows a toast naming the kind of sound.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Check whether or not there is an external storage device (e.g. SD card)
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
	    	AudioItem audioItem;

			if (playlist != null)
			{
				audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == ringtoneType))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belnovik.ncstrapmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.belnovik.ncstrapmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Only the three RingtoneManager types used on this screen have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int type)
	{
		String stringValue;

		switch (type)
    	{
    	case RingtoneManager.TYPE_ALARM:
			stringValue = getString(R.string.alarm_sound);
			break;

    	case RingtoneManager.TYPE_RINGTONE:
			stringValue = getString(R.string.ringtone);
			break;

    	case RingtoneManager.TYPE_NOTIFICATION:
			stringValue = getString(R.string.notification_sound);
			break;

    	default:
			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return stringValue;
	}

    /**
     * Builds share text for one item. With a title, the non-empty artist, album and year follow in
     * parentheses, separated by commas: title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)". A remote item then gets a space and its URI. Without a title the URI, or
     * an empty string, stands alone. The result is wrapped in listening_to.
     */
    private String describeNowPlaying(AudioItem audioItem)
	{
		String titleAndDescriptionText;
		String artistText;
		String albumText;
		String yearText;
		boolean haveA;
		boolean haveB;
		boolean haveC;

		if (audioItem != null)
    	{
        	titleAndDescriptionText = audioItem.title;
    		if ((titleAndDescriptionText == null) || (titleAndDescriptionText.length() == 0))
			{
        		if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
    			{
        			titleAndDescriptionText = audioItem.uri;
    			}
    			else
    			{
    				titleAndDescriptionText = "";
    			}
			}
    		else
    		{
    			// We have a title, so try to enhance it with the artist, album, and year
            	artistText = audioItem.artist;
            	albumText = audioItem.album;
            	yearText = audioItem.year;

            	haveA = (artistText != null) && (artistText.length() > 0);
    			haveB = (albumText != null) && (albumText.length() > 0);
            	haveC = (yearText != null) && (yearText.length() > 0);

            	if (haveA || haveB || haveC)
    			{
					titleAndDescriptionText = titleAndDescriptionText + " (";
					if (haveA)
					{
						titleAndDescriptionText = titleAndDescriptionText + artistText;

						if (haveB)
						{
							titleAndDescriptionText = titleAndDescriptionText + ", " + albumText;
							if (haveC)
							{
								titleAndDescriptionText = titleAndDescriptionText + ", " + yearText;
							}
						}
						else
						{
							if (haveC)
							{
								titleAndDescriptionText = titleAndDescriptionText + ", " + yearText;
							}
						}
					}
					else if (haveB)
					{
						titleAndDescriptionText = titleAndDescriptionText + albumText;

						if (haveC)
						{
							titleAndDescriptionText = titleAndDescriptionText + ", " + yearText;
						}
					}
					else if (haveC)
					{
						titleAndDescriptionText = titleAndDescriptionText + yearText;
					}
					titleAndDescriptionText = titleAndDescriptionText + ")";
    			}
    			if (audioItem.isRemote())
    			{
    				// Append the item's URI
    				if (titleAndDescriptionText.length() > 0)
    				{
                    	titleAndDescriptionText = titleAndDescriptionText + " ";
    				}

					titleAndDescriptionText = titleAndDescriptionText + audioItem.uri;
    			}
    		}
    	}
    	else
    	{
			titleAndDescriptionText = "";
		}

		return getString(R.string.listening_to, titleAndDescriptionText);
	}

	// Handle button click events
	@Override
	public void onClick(View v)
	{
		// Play hands the current list to the service and plays its current index, or index 0
		// without a list. Prev and next drive the service when it plays this list; otherwise they
		// only move the list's current index and redraw the rows.
		if (v == null)
		{
			return;
		}

		final int buttonId = v.getId();

		if (buttonId == R.id.play)
		{
			if (audioService != null)
			{
				// Transfer the current playlist to the audio service, then start playing
				audioService.setPlaylist(playlist);

				audioService.errorCount = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.belnovik.ncstrapmusic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (buttonId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
	    	{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		    }
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
	    	{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		    }
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles SEQUENTIAL and SHUFFLE with a toast; the repeat button
			// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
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
     * Puts the spinner into the refresh menu item when it exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any pending spinner request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

	/**
	 * Redraws the player controls from the service, looking the seek bar up each time since onStop
	 * drops it. When this list is playing, the bar's maximum is the track duration, position and
	 * times are set, polling restarts while playing, and a seek listener is attached; otherwise
	 * every control goes to the no-track state and the rows are redrawn.
	 */
	private void refreshNowPlayingUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// Only update the information if it is not already visible
					if ((titleView == null) ||
						(statusText == null) ||
							statusText.equals(getString(R.string.no_track)))
					{
						// The title is replaced only when no title view is cached, no text was
						// set, or the text is the no_track placeholder, so a text set by a later
						// broadcast is not overwritten.
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek; setProgress calls from polling and broadcasts
							// reach this method with fromUser false. A drag while another list
							// plays moves the label but not playback.
							if (fromUser && (audioService != null))
							{
								if (isPlayingThisPlaylist())
	    						{
									audioService.seekTo(progress);
	    						}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the age limit in milliseconds. The
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent startIntent = new Intent("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.LOAD", null, this, Audio371968_PlaylistManager.class);
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", "Audio371968_playlist.json");
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * The list reaches the manager through the static setLoadedPlaylist before the SAVE intent
	 * starts it.
	 */
	private void savePlaylistFile()
	{
		Intent startIntent = new Intent("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.SAVE", null, this, Audio371968_PlaylistManager.class);
		startIntent.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", "Audio371968_playlist.json");
		Audio371968_PlaylistManager.setLoadedPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * Shows exactly one of play and pause: pause while the given flag is true and the service
	 * plays this list, play otherwise.
	 */
	private void setPlayPauseVisible(boolean visible)
	{
		visible = visible && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Shuffle on is shown by the primaryColor tint, off by the shuffle drawable with
     * secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
	    	switch (shuffleMode)
	    	{
	    	case SEQUENTIAL:
		    	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    		break;

	    	case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    		break;

	    	default:
		    	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	    	}
		}
	}

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
     * differ only in tint, secondaryColor for off and primaryColor for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
	    	switch (repeatMode)
	    	{
	    	case OFF:
		    	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    		break;

	    	case ONE_TRACK:
		    	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    		break;

	    	case ALL_TRACKS:
		    	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        repeatView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
		    	repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    		break;

	    	default:
		    	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	    	}
		}
	}

    /**
     * One Toast is reused so quick toggles replace its text rather than queueing several toasts.
     */
    private Toast toast = null;

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state and compared
	 * with no_track elsewhere.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Stops blinking and leaves the label visible, so a stop during the hidden phase does not
	 * leave it blank; nothing happens until the time label has been found.
	 */
	private void resetBlinker()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True when the given cached file exists on storage
	private boolean cachedFileExists(String fileName)
	{
		// False without a bound cache service or with a null or empty name; otherwise checks for a
		// file at the path the cache service gives for that name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// Hand the loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Hands a freshly loaded list to the service while keeping its track. If the service's
		// list does not match and is not the same playlist by isSameAs, the method returns without
		// handing anything over. Otherwise the index is the service list's own when its item
		// equals the service's current item, else the loaded list's position of that item, else of
		// its URI. Example: the playing track was at index 4 and the new file holds it at 6, so 6
		// is selected.
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.verify();
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(loadedPlaylist))
					{
						return;
					}
					int selectedTrackId = serviceList.getCurrentIndex();
					if ((selectedTrackId == -1) || !AudioItem.areSame(serviceList.getItem(selectedTrackId), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							selectedTrackId = loadedPlaylist.indexOf(serviceItem);
							if (selectedTrackId == -1)
							{
								selectedTrackId = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							selectedTrackId = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(selectedTrackId))
					{
						loadedPlaylist.setCurrentIndex(selectedTrackId);
					}
				}
				// A service with no list receives the loaded one without any index or state
				// copying.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Notified when a ringtone, alarm, or notification sound has been set
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belnovik.ncstrapmusic.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.belnovik.ncstrapmusic.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Update the playlist
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the manager's results. For LOADED and EXPANDED the new list replaces the old one
		 * but keeps the stored shuffle and repeat modes, is synced with the service, and the rows
		 * and icons are redrawn.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist.RepeatMode oldRepeatMode;
			Playlist.ShuffleMode oldShuffleMode;
			Playlist loadedPlaylist;
			boolean mustPauseServicePlaylist;

			final String action = intent.getAction();
			if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous copy: true when the service has no list or plays this one, and then the
				// service takes the new copy below.
				mustPauseServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();

				loadedPlaylist = Audio371968_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.playlistMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after a load writes the list back with the stored modes
					// applied.
					savePlaylistFile();

					if (mustPauseServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshNowPlayingUi();

					// A paused service on this list starts the blinker again after the redraw.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist and save the results
				expandPlaylist();
			}
			else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				mustPauseServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();

				loadedPlaylist = Audio371968_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.playlistMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (mustPauseServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Expansion is over, so the spinner started by expandPlaylist stops.
				stopRefreshSpinner();
			}
			else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;

				String statusName = intent.getStringExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action, ending the spinner.
					status = PlaylistStatus.valueOf(statusName);
					switch (status)
			    	{
			    	case ERROR_SAVING:
			    		break;

			    	case ERROR_LOADING:
			    		break;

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

	// Update the player controls from audio service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Keeps the controls in step with the service. Broadcasts are ignored unless the service
		 * plays this list, so another list's playback leaves this screen's controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int position;
			String itemText;

			final String action = intent.getAction();

			// Update only if it's our playlist
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.belnovik.ncstrapmusic.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.belnovik.ncstrapmusic.extra.STATE");
				intent.getIntExtra("com.belnovik.ncstrapmusic.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State; a missing or unknown name makes
				// valueOf throw.
				AudioService.State playerState = AudioService.State.valueOf(playerStateName);

				switch (playerState)
		    	{
		        // Preparing shows pause and zeroes the bar; Stopped shows play, zeroes the bar and
		        // blanks the title unless it is the no_track text; Playing redraws all controls;
		        // Paused shows play and starts blinking. The rows are redrawn after any state.
		        case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					resetBlinker();
		        	if (seekBar != null)
		        	{
			        	seekBar.setProgress(0);
		        	}
					setCurrentTime("0:00");
		        	break;

		        case Stopped:
		        	if (seekBar == null)
					{
		        		seekBar = (SeekBar)findViewById(R.id.seekbar);
		        	}
					if (seekBar != null)
					{
		        		seekBar.setProgress(0);
		        	}
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					resetBlinker();
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
                        }
                    }
		        	break;

		        case Playing:
					refreshNowPlayingUi();
					setPlayPauseVisible(true);
					resetBlinker();
		        	break;

		        case Paused:
					setPlayPauseVisible(false);
					if (blinker != null)
					{
						blinker.start();
					}
		        	break;

		    	default:
		    		break;
		    	}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belnovik.ncstrapmusic.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.belnovik.ncstrapmusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.belnovik.ncstrapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
		    	// An empty text shows no_track; while the service is stopped and a real title is
		    	// shown, new text blanks the title instead.
		    	itemText = intent.getStringExtra("com.belnovik.ncstrapmusic.extra.NOW_PLAYING_TEXT");
				if ((itemText == null) || (itemText.length() == 0))
				{
					itemText = getString(R.string.no_track);
				}
				else if (((audioService != null) &&
						 (audioService.getState() == AudioService.State.Stopped)) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
				{
					itemText = "";
                }
            	setTrackTitle(itemText);
			}
			else if ("com.belnovik.ncstrapmusic.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belnovik.ncstrapmusic.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; without one the title stays.
				String errorMessage = intent.getStringExtra("com.belnovik.ncstrapmusic.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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

	// Brings the cache records of the playlist's tracks in line with the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reconciles each track's cache record with the settings, the files on storage and the
         * player state off the main thread. doInBackground returns whether any record changed, and
         * onPostExecute redraws the rows only then and only if not cancelled. The activity field
         * must be set before execute, since both methods read through it.
         */
        Audio371968 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean tracksChanged = (Boolean) result;

			if (!isCancelled() && tracksChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Read once per run, so a settings change takes effect on the next run.
				final boolean keepCache = CachePreferences.isEnabled();
				final boolean commenceDownload = CachePreferences.isAutoDownloadEnabled();

				// With a service, each cached track is checked against the rules, then the track
				// the service is on gets its playing, streaming or paused status written.
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Off this list, tracks are compared with AudioItem.empty() rather than with
					// the service's current item.
					AudioItem currentAudioItem = playingThisPlaylist ?
									activity.audioService.getCurrentItem() :
										AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
			        	if (audioItem == null)
			        	{
			        		continue;
			        	}
			        	String uriString = audioItem.uri;
				    	boolean itemIsPlaying = audioItem.isSameAs(currentAudioItem);
				    	if (activity.audioCacheService.isCached(uriString))
						{
					    	CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
					    	// A cached flag is kept only while keepCache is on and the cached file
					    	// exists. A finished download becomes cached under the same rule, or
					    	// drops back to NONE.
					    	if (cacheItem.cached)
					    	{
					    		// Unshare the file if caching is off or the cached file is gone
								if (!(keepCache && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setCached(uriString, false);
									dirty = true;
								}
					    	}
					    	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    		{
								if (keepCache && activity.cachedFileExists(cacheItem.fileName))
								{
			    					activity.audioCacheService.setCached(uriString, true);
			    				}
				    			else
				    			{
				    				activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
				    			}
						    	dirty = true;
			        		}

							CacheItem.CacheState cacheState = cacheItem.state;
				        	// With auto-download on, a queued track is resumed when it is
				        	// downloadable and not a live stream.
				        	if (commenceDownload && (cacheState == CacheItem.CacheState.QUEUED))
				        	{
						    	// Resume a queued download
						    	if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						    	{
				        			activity.audioCacheService.download(audioItem.uri);
						    	}
				        	}
				        	else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
				        			&& (!playingThisPlaylist || !itemIsPlaying))
				        	{
								// Clear the play/stream icon of a track that is no longer playing
								activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
								dirty = true;
				        	}
						}

			        	// The current track's status follows the player: STREAMING or PLAYING
			        	// while playing, PAUSED while paused; when neither, the loop moves to the
			        	// next track without marking a change.
			        	if (playingThisPlaylist && itemIsPlaying)
				    	{
							if (activity.audioService.isPlaying())
			        		{
			    				// Show the stream icon while streaming, the play icon otherwise
			    				if (activity.audioService.isStreaming())
			    				{
			    			    	activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
			    				}
			    				else
			    				{
			    			    	activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
			    				}
			        		}
			            	else
			            	{
			            		if (!activity.audioService.isPaused())
			            		{
			            			continue;
			            		}
		        			    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
			            	}
							dirty = true;
				    	}
			    	}
				}
				else
				{
					// Without a service only the cached and downloaded rules apply; tracks that
					// already satisfy them are skipped with continue, so dirty is set only when a
					// record changes. Example: keepCache off and a cached track give setCached
					// false and dirty true.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
			        	if (audioItem == null)
			        	{
			        		continue;
			        	}
						String uriString = audioItem.uri;
						if (activity.audioCacheService.isCached(uriString))
						{
					    	CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
					    	if (cacheItem.cached)
					    	{
								if (keepCache && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setCached(uriString, false);
					    	}
					    	else
				    		{
					        	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
				        		{
				        			continue;
				        		}
								if (keepCache && activity.cachedFileExists(cacheItem.fileName))
								{
			    					activity.audioCacheService.setCached(uriString, true);
			    				}
				    			else
				    			{
				    				activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
				    			}
				    		}
							dirty = true;
			    		}
			    	}
				}
			}
         	// Autoboxed to Boolean, which onPostExecute casts back.
         	return dirty;
        }

        @Override
		protected final void onCancelled()
		{
		}
    }
}
