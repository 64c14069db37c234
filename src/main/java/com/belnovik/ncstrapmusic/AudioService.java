/*
 * Owns one MediaPlayer and the playlist being played, and is driven by start intents: PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS, each handled in onStartCommand. A PLAY for a playlist it does not hold
 * parks the request in the pending fields and fires the caller's load PendingIntent. The
 * playlist's manager then calls the static hooks, which switch to the main thread, find the
 * service through instance and play the parked request. setState moves playback through Stopped,
 * Preparing, Playing and Paused, mirrors the state into the playlist and broadcasts it locally.
 * The service is in the foreground only while a track plays.
 */
package com.belnovik.ncstrapmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one playlist at a time with a MediaPlayer: bundled tracks from the assets under the
 * playlist's folder, remote ones streamed. The screens bind to it and drive it with intents; it
 * tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into Playlist.playerState on each change and sent by name in STATE_CHANGED
     * broadcasts, so receivers depend on these names.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    public static final String ACTION_PLAY = "com.belnovik.ncstrapmusic.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.belnovik.ncstrapmusic.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.belnovik.ncstrapmusic.audio.action.STOP";
    public static final String ACTION_NEXT = "com.belnovik.ncstrapmusic.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.belnovik.ncstrapmusic.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.belnovik.ncstrapmusic.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.belnovik.ncstrapmusic.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.belnovik.ncstrapmusic.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.belnovik.ncstrapmusic.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belnovik.ncstrapmusic.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.belnovik.ncstrapmusic.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.belnovik.ncstrapmusic.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.belnovik.ncstrapmusic.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.belnovik.ncstrapmusic.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.belnovik.ncstrapmusic.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.belnovik.ncstrapmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.belnovik.ncstrapmusic.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.belnovik.ncstrapmusic.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers' static hooks; null while none runs.
     */
    private static AudioService instance;
    /**
     * Tied to the main looper, so the static hooks, which may be called from any thread, touch the
     * service's fields on the thread that runs its callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Playback errors since a screen last reset the count.
     */
    public int errorCount;

    /**
     * Null whenever no track is loaded or preparing. releasePlayer is the only place that clears
     * it, and play always builds a new one rather than reusing it.
     */
    private MediaPlayer player;
    /**
     * The track the player holds.
     */
    private AudioItem playerItem;
    /**
     * PLAY sets this only after the requested playlist has loaded; setPlaylist assigns it
     * directly.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    private boolean useCache;
    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY request for a playlist the service does not hold yet: it waits for the playlist's
     * manager to load it.
     */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set; -1 means the request gave no index.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks. onDestroy clears it only if no newer instance has
        // replaced it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, for direct method calls
        // alongside the intents.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action, so only the return value applies.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A different playlist id, or no playlist held yet, sends the request through the load
            // flow instead of playing now.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, trackIndex, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (state == State.Paused && (trackIndex == -1 || playlist.getItem(trackIndex) == playerItem)) {
                resume();
            } else if (playlist != null) {
                // With no index it replays the current track, and falls back to the first when the
                // current index is negative. For example, current index -1 gives max(-1, 0) = 0.
                play(trackIndex != -1 ? trackIndex : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Whatever index advance returns goes straight to play, which stops when that
                // index yields no item.
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // NOT_STICKY: the system does not restart the service to redeliver commands after killing
        // it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the player may take a track from the audio cache instead of the network.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * A track is prepared in the player, playing or paused.
     */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * The current track comes over the network.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isTrackLoaded() && item != null && item.isRemote();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * The position in milliseconds, or -1 without a loaded track.
     */
    public int getCurrentPosition() {
        // Only Playing or Paused guarantees a prepared player, so preparing or stopped report -1
        // instead of touching it.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 without a loaded track.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped. The broadcast carries the requested position, not
        // the one the player settles on.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A playlist manager loaded a playlist: a PLAY request that waits for it plays now.
     */
    static void notifyPlaylistLoaded(final Playlist loaded) {
        // Posted rather than run inline, so the pending fields are read and written only on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a load matching the parked id plays. A later PLAY for another playlist
                // overwrites the id, so a load for the earlier one is dropped.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.playPendingRequest(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist: a PLAY request that waits for it asks for the
     * playlist again, and the manager's queued load reads the expanded one it saves.
     */
    static void notifyExpansionComplete(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                    // Fires the same PendingIntent again; the id stays pending until a matching
                    // load notification arrives.
                    service.sendLoadIntent();
                }
            }
        });
    }

    private void requestPlaylist(String playlistId, int trackIndex, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        pendingTitle = title;
        pendingLoadIntent = loadIntent;
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        // Without a load intent nothing is requested. The request then plays only if the manager
        // reports that playlist on its own.
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent abandons the request by clearing the id, so later
                // notifications no longer match.
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Plays the requested track of the loaded playlist: the one with the requested title, or else
     * the one at the requested index.
     */
    private void playPendingRequest(Playlist loaded) {
        int trackIndex = pendingTrackIndex;
        // A title match overrides the index, and the first exact match wins. With no title or no
        // match, the parked index is used, even -1, which play turns into a stop.
        for (int index = 0; pendingTitle != null && index < loaded.size(); index++) {
            if (pendingTitle.equals(loaded.getItem(index).title)) {
                trackIndex = index;
                break;
            }
        }
        // Cleared before playing, so a later notification for the same id does nothing.
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        playlist = loaded;
        play(trackIndex);
    }

    private void play(int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // An index with no item, such as -1, stops playback rather than failing.
        if (item == null) {
            stop();
            return;
        }
        // Stored before the player is built, so the broadcasts below and getNowPlayingText already
        // report the new track.
        playlist.setCurrentIndex(trackIndex);
        // Each track gets a new MediaPlayer, and the previous one is released first to free its
        // resources.
        releasePlayer();
        player = new MediaPlayer();
        playerItem = item;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isRemote()) {
                player.setDataSource(item.uri);
            } else {
                // Asset paths are relative to the playlist's folder. With folder music and uri
                // a.mp3 the asset is music/a.mp3; with no folder the uri is used as is.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The offset and length pick this track's bytes out of the packed asset file.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A source that cannot be opened takes the same path as a playback error: it is
            // counted, the player is released and an ERROR broadcast goes out.
            fail(item, e.getMessage());
            return;
        }
        setState(State.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        // Prepared asynchronously so buffering never blocks the main thread; onPrepared starts
        // playback.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
        // The foreground starts only once sound plays, with the notification built from the
        // current track.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void resume() {
        player.start();
        setState(State.Playing);
        // Only reached from the Paused branch of onStartCommand, so the player is prepared.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // false leaves the notification showing while paused; the service only leaves the
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(State.Stopped);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of a track, the playlist picks the next index for the TRACK_ENDED reason.
        // With no playlist, -1 is passed, which stops.
        play(playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getCurrentItem(), "error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item, String reason) {
        errorCount++;
        releasePlayer();
        stopForeground(true);
        setState(State.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        // Formats unable_to_play with the track's title, or an empty string when there is no item,
        // and the reason.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, item != null ? item.title : "", reason));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist object, so the state can also be read from it.
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playing notification; a tap opens the playlist's screen.
     */
    private Notification buildNotification() {
        // Only reached after a track has started, when playlist is set.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist.activityClassName != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            // NEW_TASK is needed to start a screen from outside an activity. SINGLE_TOP reuses the
            // screen if it is already on top, and the fromNotification extra marks this launch.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
