/*
 * Tests of AudioCacheService against a StreamServer on port 8000 that serves the files in
 * AppHost.TRACKS. Work is started by explicit intents or by direct calls on the host's service
 * instance. host.run drains the queued work, and host.last returns the latest captured broadcast
 * of an action. Cache maps are registered statically by file name, so each test clears the two it
 * uses afterwards.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String TRACK = "http://localhost:8000/track1.ogg";
    /**
     * Registers for the five cache broadcasts. host.last is then null for any action that was
     * never sent, which the tests use as a check.
     */
    private final AppHost host = new AppHost().listen(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED);
    /**
     * The same service instance receives the intents and the direct calls, so both paths share one
     * cache state.
     */
    private final AudioCacheService cache = host.cacheService;
    private StreamServer server;

    @Before
    public void startServer() throws IOException {
        server = StreamServer.start(8000, AppHost.TRACKS);
    }

    @After
    public void stopServer() {
        server.stop();
        // Registering null under a file name drops that static map, so cached entries do not carry
        // into the next test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio371446_cache.dat", null);
    }

    /**
     * Every intent carries the URI in EXTRA_FROM_URI, and the host runs until the service's queued
     * work is done.
     */
    private void send(String action, String uri) {
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void downloadsATrackIntoTheCacheWithAProgressNotification() {
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
        Intent downloaded = host.last(AudioCacheService.BROADCAST_DOWNLOADED);
        assertNotNull(downloaded);
        File file = new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The cached copy must match the served file byte for byte in length, which shows that the
        // whole body was written.
        assertEquals(new File(AppHost.TRACKS, "track1.ogg").length(), file.length());
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        // The builder is private, so it is read by reflection. Building it gives the last progress
        // notification: its text is the file name and its maximum is the file's length in bytes.
        Notification progress = ((NotificationCompat.Builder) ReflectionHelpers.getField(cache, "notificationBuilder")).build();
        assertEquals(file.getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlPageInPlaceOfAudio() {
        // The server sends this page as text/html. The service rejects it, marks the entry ERROR,
        // deletes any partial file and puts the URI and content type in the error broadcast.
        send(AudioCacheService.ACTION_DOWNLOAD, "http://localhost:8000/7.html");
        assertNotNull(host.last(AudioCacheService.BROADCAST_ERROR));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8000/7.html").state);
        assertFalse(new File(cache.getPath("http://localhost:8000/7.html")).exists());
        Intent error = host.last(AudioCacheService.BROADCAST_ERROR);
        assertEquals("http://localhost:8000/7.html", error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void aCachedTrackEndsTheForegroundAtOnceAndIsDownloadedAgainWhenOverwritten() throws IOException {
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
        File file = new File(cache.getPath(TRACK));
        // Downloading a track that is already cached stops the foreground state at once without
        // fetching again.
        cache.download(TRACK);
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Truncating the file to one byte and calling startDownload with its first flag true
        // fetches the track again, which restores the full length.
        Files.write(file.toPath(), new byte[1]);
        cache.startDownload(TRACK, true, false, null);
        host.run();
        assertEquals(new File(AppHost.TRACKS, "track1.ogg").length(), file.length());
    }

    @Test
    public void tracksCachedBeforeTheFirstCacheFileAreKeptInIt() {
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
        // Setting the first cache file after a download has to keep the entry made while no file
        // was current.
        cache.setCurrent("audio_cache.dat");
        host.run();
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        // cancelDownload is called before host.run, so the transfer never gets to finish. The
        // entry ends CANCELLED, and neither a cache record nor a file remains.
        cache.startDownload(TRACK, true, false, null);
        cache.cancelDownload(TRACK);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
        assertFalse(cache.isCached(TRACK));
        assertFalse(new File(cache.getPath(TRACK)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
        File file = new File(cache.getPath(TRACK));
        assertTrue(file.exists());
        send(AudioCacheService.ACTION_DELETE, TRACK);
        // Deletion finishes off the calling thread, so the host runs until the deleted broadcast
        // arrives.
        host.runUntil(() -> host.last(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void savesTheCurrentCacheAndLoadsItBack() {
        // The current file is set first, so the download lands in the map that the save writes to
        // audio_cache.dat.
        cache.setCurrent("audio_cache.dat");
        host.run();
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        host.app.startService(save);
        host.run();
        assertEquals("audio_cache.dat", host.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Dropping the in-memory map means the later isCached result can only come from reading
        // the saved file back.
        AudioCacheService.registerMap("audio_cache.dat", null);
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        host.app.startService(load);
        host.run();
        assertNotNull(host.last(AudioCacheService.BROADCAST_LOADED));
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached(TRACK));
    }

    @Test
    public void aDownloadQueuedWhileItsCacheFileLoadsKeepsItsEntry() throws IOException {
        // The file on disk holds an uncached STOPPED entry for the track. The download is queued
        // while that file is still loading. The entry must still end cached with the downloaded
        // path, so the loaded data does not overwrite it.
        try (OutputStream out = host.app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            out.write(("{\"" + TRACK + "\":{\"cached\":false,\"state\":\"STOPPED\",\"path\":\"\",\"progress\":0}}").getBytes("UTF-8"));
        }
        cache.setCurrent("audio_cache.dat");
        cache.download(TRACK);
        host.run();
        assertNotNull(host.last(AudioCacheService.BROADCAST_LOADED));
        assertTrue(cache.isCached(TRACK));
        assertEquals(host.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH), cache.getPath(TRACK));
    }

    @Test
    public void mergesAPlaylistsCacheFileIntoTheCurrentOneAndDeletesIt() throws InterruptedException {
        // The track is cached under the Audio371446 file. Switching to audio_cache.dat hides it
        // until mergeAndDelete copies the entries over.
        cache.setCurrent("Audio371446_cache.dat");
        host.run();
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
        cache.setCurrent("audio_cache.dat");
        host.run();
        assertFalse(cache.isCached(TRACK));

        cache.mergeAndDelete("Audio371446_cache.dat");
        // The merge ends by deleting the playlist's cache file, so the host runs until that file
        // is gone. It also sets a not-found flag for that file name in the service's preferences.
        host.runUntil(() -> !host.app.getFileStreamPath("Audio371446_cache.dat").exists());
        assertTrue(cache.isCached(TRACK));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio371446_cache.dat", false));
    }
}
