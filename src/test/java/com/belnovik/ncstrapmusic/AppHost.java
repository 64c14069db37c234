/*
 * Sets up one app for a Robolectric test. The constructor clears the static broadcast and playlist
 * state and registers tags and durations for the bundled and local-server tracks with the media
 * shadows. It then creates AudioService and AudioCacheService and binds AudioService's own binder.
 * run delivers every service start the app has queued to one shared instance for each class, then
 * idles the IntentService workers. It repeats this until no starts are left, and runUntil polls it
 * for background work. listen records local broadcasts into broadcasts, and last finds the newest
 * one with a given action.
 */
package com.belnovik.ncstrapmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: binds the screens to the real playback
 * service, hands each intent the app starts to its service (one instance a service, start
 * commands first, then the services' worker threads), and gives the media shadows what a device
 * would read from the tracks.
 */
final class AppHost {
    /**
     * A path relative to the working directory, so tests must run from the module's folder.
     */
    static final File TRACKS = new File("src/main/assets/Audio371446");
    /**
     * The tags in the bundled files: title, artist, album, year.
     */
    static final String[][] TAGS = {
            {"Night Drive", "Trap Unit", "Bass Lines", "2019"},
            {"Low End", "Trap Unit", "Bass Lines", "2020"},
            {"Hi Hats", "Drum Crew", "Rolls", "2021"}};

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        // A new app for each test: no broadcast receivers or playlists are left from the last one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both playlist managers keep their playlists in static fields, which would otherwise
        // carry over from the previous test.
        Audio371446_PlaylistManager.setPlaylist(null);
        Audio371968_PlaylistManager.setLoadedPlaylist(null);
        // Asset descriptors become keys of the form "asset@" plus their start offset, so each
        // bundled file gets its own key. The keys made below match those made when the app opens
        // the same file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every player reports a 3000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (int index = 0; index < TAGS.length; index++) {
            // Row index of TAGS goes with track index + 1, so track1.ogg has the first row.
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio371446/track" + (index + 1) + ".ogg")) {
                DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
                for (int key = 0; key < keys.length; key++) {
                    ShadowMediaMetadataRetriever.addMetadata(source, keys[key], TAGS[index][key]);
                    // The same tags are also stored under the track's address on the local port
                    // 8000 server, for code that reads tracks by address.
                    ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/track" + (index + 1) + ".ogg", keys[key], TAGS[index][key]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Created through service() so that the instances here are the ones run later delivers
        // start commands to.
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /**
     * Audio371446's playlist, as the screen builds it from its arrays.
     */
    Playlist bundled() {
        Playlist.BuiltInPlaylistBuilder builder = new Playlist.BuiltInPlaylistBuilder(app);
        builder.id = "Audio371446/playlist_838868_750743_371446";
        return builder.fromResources(app, R.array.Audio371446_track_files, R.array.Audio371446_track_titles,
                R.array.Audio371446_track_descriptions, R.array.Audio371446_track_types).build();
    }

    /**
     * Seeds the playlists' shuffles, so that a shuffled order is the same in every run.
     */
    static void seedShuffle(long seed) {
        // Playlist's Random is static, so the seed applies to every later shuffle in the run until
        // it is set again.
        ReflectionHelpers.<Random>getStaticField(Playlist.class, "random").setSeed(seed);
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        // Creates at most one instance per class name and calls only onCreate on it, leaving start
        // commands to run.
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Records the local broadcasts with these actions.
     */
    AppHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast whose intent carries the default category matches only a filter that lists
        // it, so it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    Intent last(String action) {
        // Searches from the end, so the newest matching broadcast is returned; null when none
        // matches.
        for (int index = broadcasts.size() - 1; index >= 0; index--) {
            if (broadcasts.get(index).getAction().equals(action)) {
                return broadcasts.get(index);
            }
        }
        return null;
    }

    /**
     * Runs the main thread and the started services until neither has anything left to do.
     */
    AppHost run() {
        ShadowApplication shadow = shadowOf(app);
        // Each round idles the main thread and then delivers every queued start, with an
        // increasing startId. It then idles each IntentService's worker looper, where
        // onHandleIntent runs. A round that finds no queued start after idling ends the loop.
        // After 100 rounds it gives up with an exception, so a cycle of services starting each
        // other fails the test instead of hanging it.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return this;
            }
            for (; intent != null; intent = shadow.getNextStartedService()) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    /**
     * Runs the app until the condition holds, for work on background threads.
     */
    AppHost runUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 500 times 10 ms. It does not fail when the condition never holds, so the
        // caller must check the outcome. The final run drains any work queued after the last
        // check.
        for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) {
            run();
            Thread.sleep(10);
        }
        run();
        return this;
    }
}
