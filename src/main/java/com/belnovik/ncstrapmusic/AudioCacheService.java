/*
 * Keeps an in-memory AudioCacheMap recording, for each source URI key, where its audio file is
 * cached and in what state, and drives helper services that save, load, download and record into
 * other cache files. Requests arrive as start intents or as calls on the bound service. Each
 * helper reports back by local broadcast, and the four inner receivers turn those reports into map
 * updates and re-broadcasts for the app. A static registry ties cache file names to maps, so a
 * helper given only a name can find its map. A count of running downloads holds a foreground
 * notification; at zero, unsaved changes are written and it is removed.
 */
package com.belnovik.ncstrapmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
* Responsible for:
* 1. Load state from local cache file
* 2. Save state to local cache file
* 3. Download audio files
* 4. Delete specific audio files
*
 */

public class AudioCacheService extends Service implements AudioCacheConnection {

    /**
     * Registry from cache file name to map, shared by every instance of the service through
     * registerMap and getMap. It is created on first registration as a ConcurrentHashMap and stays
     * null until then, which getMap treats as "no map".
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrent runs. It is the
     * default name for save and load requests, and it tags each download so the receivers can tell
     * whether a result concerns the in-memory map.
     */
    private String currentFile = "";
    /**
     * Name of a load to start once the running save finishes. Each saver outcome starts it if
     * non-empty and then clears it, and startLoad clears it when it loads the same name.
     */
    private String queuedFile = "";

    /**
     * Name of the save in flight, or empty. startSave drops a second request for the same name,
     * and the saver receiver acts only on broadcasts carrying this name before resetting it to "".
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty. startLoad ignores a repeat of this name, and the
     * cancel, not-found and error branches of the loader receiver act only when the broadcast
     * names it.
     */
    private String loadingFile;

    /**
     * Receivers for the helper services, registered in onCreate and unregistered in onDestroy. A
     * null field means that receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys handed to the downloader and not yet finished. The set is made on first use and set
     * back to null once emptied, so null means nothing is pending. It stops duplicate starts and
     * decides whether a finished key lowers activeDownloads.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcastManager;

    /**
     * Number of counted downloads still holding the foreground notification. Every decrement site
     * clamps it to 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Time of the latest state change or applied load, in milliseconds. isChanged compares it with
     * lastSaveTime to decide whether the map holds unsaved changes.
     */
    private long lastLoadTime;

    /**
     * Time at which the saver last reported a completed save of savingFile.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused for the first foreground notification and for every progress update,
     * so text or progress set on it stays until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a map's delete result into BROADCAST_DELETED with key and path, or BROADCAST_ERROR
     * with a message naming the path. It is attached to every map made or adopted by this service.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Map for currentFile. The field initializer gives the service a map before onCreate; switchTo
     * and a finished merge replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Extra listener told of each state change after the broadcast is sent, when it is not null.
     */
    private StatusListener callback;

    /**
     * Hooked into the current map so each state change is stamped as an unsaved change and sent to
     * the app as BROADCAST_STATUS_CHANGE, with the state's enum name in EXTRA_STATUS and the key
     * in EXTRA_FILE.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            // Stamping here makes isChanged() report true until the next completed save, so
            // saveIfChanged after downloads end writes the new states.
            lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newStatus.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (callback != null) {
                callback.onStatusChanged(key, newStatus);
            }
        }

    };

    /**
     * Sets up the local broadcast manager, the notification channel and the map's status listener,
     * then registers the four receivers. Each registration is guarded by a null check, so a
     * receiver already present is not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O (API 26) onward. This channel is low
        // importance, hidden on the lock screen, and shows no badge, lights or vibration, so the
        // ongoing download notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensure that cacheMap is initialized
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The field initializer builds the map without a status listener, so without this line no
        // state change would be broadcast or stamped.
        cacheMap.statusListener = statusListener;

        // An intent matches a filter only if every one of its categories is listed, so
        // CATEGORY_DEFAULT is added to each filter here to match senders that set it, as this
        // service does on its own broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save is in flight, so the first save of any non-empty
                // name goes ahead.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY tells the system not to recreate the service after killing it
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Initialization will happen in onCreate()
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing name falls back to currentFile. If both are empty the name stays null or
            // empty, and startSave returns without doing anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save. Example: lastLoadTime 5000 and lastSaveTime 4000 saves; after a save
            // that stamps lastSaveTime 6000, the same request is skipped.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean allow = true;
            if (onlyIfChanged && !isChanged()) {
                allow = false;
            }
            if (allow) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // startLoad ignores an empty name and a repeat of the load already in flight.
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // No action needed
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The key is the source URI. The optional PendingIntent travels with the download and
            // is sent when DOWNLOADED arrives with the autoplay flag set.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.belnovik.ncstrapmusic.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.belnovik.ncstrapmusic.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.belnovik.ncstrapmusic.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.belnovik.ncstrapmusic.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.belnovik.ncstrapmusic.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.belnovik.ncstrapmusic.AudioCache.action.DELETE";

    /**
     * Extras read from the start intents above.
     */
    public static final String EXTRA_FILENAME = "com.belnovik.ncstrapmusic.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.belnovik.ncstrapmusic.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.belnovik.ncstrapmusic.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.belnovik.ncstrapmusic.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.belnovik.ncstrapmusic.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.belnovik.ncstrapmusic.extra.AUTOPLAY_INTENT";

    /**
     * EXTRA_STATUS carries CacheState.name(), so a receiver can turn it back with
     * CacheState.valueOf.
     */
    public static final String EXTRA_STATUS = "com.belnovik.ncstrapmusic.extra.STATUS";
    public static final String EXTRA_FILE = "com.belnovik.ncstrapmusic.extra.FILE";

    /**
     * Actions of the broadcasts this service sends to the app through LocalBroadcastManager.
     */
    public static final String BROADCAST_DOWNLOADED = "com.belnovik.ncstrapmusic.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.belnovik.ncstrapmusic.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_LOADED = "com.belnovik.ncstrapmusic.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.belnovik.ncstrapmusic.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.belnovik.ncstrapmusic.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.belnovik.ncstrapmusic.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.belnovik.ncstrapmusic.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.belnovik.ncstrapmusic.AudioCache.broadcast.SAVED";

    /**
     * Extras carried on those outgoing broadcasts.
     */
    public static final String EXTRA_TO_PATH = "com.belnovik.ncstrapmusic.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.belnovik.ncstrapmusic.extra.ERROR_MESSAGE";
    public static final String EXTRA_KEY = "com.belnovik.ncstrapmusic.extra.KEY";

    /**
     * Extras exchanged only between this service and its helper services.
     */
    private static final String EXTRA_PATH = "com.belnovik.ncstrapmusic.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belnovik.ncstrapmusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.belnovik.ncstrapmusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.belnovik.ncstrapmusic.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belnovik.ncstrapmusic.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.belnovik.ncstrapmusic.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.belnovik.ncstrapmusic.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.belnovik.ncstrapmusic.extra.TOTAL_BYTES";

    /**
     * The cancel request sent to FileDownloader, followed by the five broadcasts the downloader
     * receiver listens for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.belnovik.ncstrapmusic.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.belnovik.ncstrapmusic.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheSaver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.belnovik.ncstrapmusic.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.belnovik.ncstrapmusic.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader; FILE_NOT_FOUND is told apart from a general error.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCacheLoader.broadcast.ERROR";

    /**
     * Request sent to AudioCacheUpdater, followed by its three result broadcasts.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.belnovik.ncstrapmusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.belnovik.ncstrapmusic.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.belnovik.ncstrapmusic.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.belnovik.ncstrapmusic.AudioCacheUpdater.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Saves the current map under currentFile only when isChanged() holds. It runs when the
     * download count reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Saves the in-memory map unconditionally. Given a name other than currentFile, startSave also
     * registers cacheMap under that name.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Returns early for a null or empty name, a null map, or a save of the same name already
     * running. The saver gets only the file name, so the map is registered first for the saver to
     * look up.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (filename.equals(savingFile)) {
                return;
            }
        } else {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map); // ensure that "filename" is associated with "map"
        intent.putExtra(EXTRA_FILENAME, filename); // tell AudioCacheSaver to save map associated with filename
        // Set before the start, so a duplicate request arriving before the saver reports is
        // dropped.
        savingFile = filename;
        // startForegroundService lets the saver be started while the app is in the background;
        // from Android O the started service must call startForeground soon after.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sends only the file name to AudioCacheLoader. The result comes back through the loader
     * receiver, which applies a normal load only while the name still equals currentFile.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename); // tell AudioCacheLoader to load map associated with filename
            loadingFile = filename;
            startService(intent);
            // Clearing a matching queued name prevents the same load from being started again when
            // the next save finishes.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }

        }
    }

    /**
     * Registers a map under a file name, or removes the entry when map is null; an empty or null
     * name is ignored. The registry is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                    return;
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no map.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }
        return map;
    }

    /**
     * Asks the loader to read another cache file flagged for merging; the loader receiver then
     * folds the in-memory entries into it, keeps the result under currentFile and deletes the old
     * file. filename must be non-null, since its length is read first.
     */
    public final void mergeAndDelete(String filename) {

        if (filename.length() > 0) {

            boolean found = false;
            int lenFilename = filename.length();
            if (lenFilename > 0) {
                // markNotFound sets this flag after a merge or when the loader reports the file
                // missing, so such a file is not requested again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    found = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!found) {

                // Merging the current file into itself is skipped.
                if (!filename.equals(currentFile)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);

                }

            }

        }

    }

    /**
     * If no map is registered for the file, the map in memory (with merge set) or else an empty
     * one is registered and a load is started. It is filled when the loader reports back.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // Without merge a fresh empty map replaces the in-memory one, so the previous file's
            // entries do not leak into the new file; with merge the in-memory map is registered
            // under the new name as it stands.
            if (!merge) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            // When LOADED arrives, the receiver calls switchTo again with merge set. If the
            // registry then holds a different map for the name, the in-memory entries are merged
            // into it and it becomes current.
            startLoad(filename);
        } else {
            // An already registered map is adopted, and the listeners are attached so its deletes
            // and state changes are reported by this service.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        // Set last, after the map is in place, so downloads started from now on are tagged with
        // the new name.
        currentFile = filename;
    }

    /**
     * Switches the active cache file; an unchanged name does nothing and filename must be
     * non-null. If a file was current, its map is saved under the old name and the switch starts
     * clean. If none was, entries gathered so far in memory are merged into the new file's map.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // Keeping the outgoing map registered under its old name lets a later switch
                    // back find it in memory instead of loading from disk.
                    registerMap(currentFile, cacheMap);
                    saveCache(currentFile);
                    switchTo(filename, false);
                    return;
                }
                switchTo(filename, true);
            } else {
                switchTo(filename, false);
            }
        }
    }

    /**
     * True when the latest state change or applied load is later than the latest completed save.
     * Both start at 0, so a fresh service reports false. Two events in the same millisecond
     * compare equal and also give false.
     */
    private boolean isChanged() {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a key already present leaves it unchanged.
     */
    private void addPending(String value) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(value);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String value) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (value != null) {
                result = pendingDownloads.contains(value);
            }
        }
        return result;
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Built once with the application context. setOnlyAlertOnce stops progress updates from
     * alerting again, setOngoing keeps it from being swiped away, and setShowWhen(false) hides the
     * timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;

    }

    /**
     * Returns true when the key is already pending, is cached with its file still on disk, or has
     * been handed to FileDownloader. It returns false when there is no map, the key is null or
     * empty, or caching is disabled. The pending check comes first so a repeated request does not
     * raise the counter twice.
     */
    public final boolean startDownload(final String from, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {

        if (isPending(from)) {
            return true;
        }

        // The text is cleared because the shared builder still holds the last progress file name.
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter and the foreground notification are raised before any of the checks below.
        // Each DOWNLOADED, CANCELLED or ERROR broadcast for a counted key lowers the counter
        // again, and the last one stops foreground; a key not handed to the downloader lowers it
        // after the checks.
        activeDownloads++;
        // Uses the same id as the progress updates, so they replace this notification in place
        // rather than adding another.
        startForeground(R.id.audio_download_notification, n);

        boolean result = false;

        // A single-pass block whose breaks skip the remaining steps; every exit ends at the
        // counter check below.
        do {

            if (cacheMap == null || from == null || from.length() == 0) {
                break;
            }

            // Without overwrite, a cached key whose file still exists is answered at once with
            // state READY and BROADCAST_ALREADY_IN_CACHE carrying the path. If the file is gone,
            // the key falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(from)) {
                String path = cacheMap.getPath(from);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    result = true;
                    break;
                }
            }

            if (!CachePreferences.isEnabled()) {
                break;
            }

            // QUEUED is set before the downloader starts, so cancelDownload can find the key while
            // it waits.
            cacheMap.setState(from, CacheItem.CacheState.QUEUED);
            String directory = cacheMap.getDirectory();

            File dest = new File(directory);
            // Creates the cache directory and any missing parents; when it already exists, nothing
            // changes.
            dest.mkdirs();

            // The path is stored in the map before the request is built, so getPath and the extra
            // sent to the downloader agree.
            String path = cacheMap.makePath(from);
            cacheMap.setPath(from, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio" + "/" + "*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Tagging the download with the current file lets the receiver tell later whether the
            // result belongs to the map that is still current. Results tagged with another file
            // are passed to AudioCacheUpdater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            intent.putExtra(EXTRA_OVERWRITE, overwrite);

            // The downloader is handed text/html as a type it must not accept for this file.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");

            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(intent);
            // Marking the key pending keeps the counter raised at the check below, until a result
            // broadcast lowers it.
            addPending(from);

            result = true;
            break;
        } while (true);
        // Lowers the counter for any key not handed over. Example: counter 0 rises to 1; if
        // caching is disabled, the key is not pending, so the counter returns to 0 and
        // stopForeground(true) removes the notification. If another download was already running,
        // 2 drops back to 1 and the notification stays.
        if (!isPending(from) && --activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return result;
    }

    // If an active download is in progress using a FileDownloader
    // service, notify that service that it should cancel the
    // download
    public final void cancelDownload(String from) {
        // A cancel is sent only for keys in QUEUED or DOWNLOADING. The downloader's CANCELLED
        // broadcast then sets CANCELLED and lowers the counter. Timestamp and cache name are added
        // as on the start request.
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.CacheState status = cacheMap.getState(from);
                if (status == CacheItem.CacheState.QUEUED || status == com.belnovik.ncstrapmusic.CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(intent);
                }
            }
        }
    }

    // Delete the cached file for a key and clear its cached flag
    public final boolean deleteCached(final String from) {
        // Returns true whenever caching is enabled and the key is marked cached, even while the
        // background delete is still running. FileDeleteTask reports back: on success the cached
        // flag is cleared, READY is set and BROADCAST_DELETED is sent; on failure an error naming
        // the path is broadcast and the flag stays. A file already gone is unflagged at once with
        // no broadcast.
        boolean deleted = false;
        if (cacheMap != null && from != null) {
            if (from.length() > 0) {
                if (CachePreferences.isEnabled()) {
                    if (cacheMap.isCached(from)) {
                        final String path = cacheMap.getPath(from);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        if (success) {
                                            cacheMap.setCached(from, false);
                                            cacheMap.setState(from, CacheItem.CacheState.READY);
                                            broadcastDeleted(from, path);
                                        } else {
                                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                cacheMap.setCached(from, false);
                                cacheMap.setState(from, CacheItem.CacheState.READY);
                            }
                        }
                        deleted = true;
                    }
                }
            }
        }
        return deleted;
    }

    // Probe status of map entry
    // Map entry might not exist
    public final CacheItem getItem(String from) {
        // Gives CacheItem.empty() when there is no map, as after onDestroy.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(from);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    // Check for existence of map entry
    public final boolean hasEntry(String from) {
        // These accessors delegate to the current map and answer false, "", or nothing at all when
        // the map is null.
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.hasEntry(from);
        }
        return value;
    }

    // Query for whether there is a file cache entry associated
    // with a key
    public final boolean isCached(String from) {
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.isCached(from);
        }
        return value;
    }

    // Set whether a key's file is cached
    public final void setCached(String from, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(from, value);
        }
    }

    public final void setProgress(String from, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, value);
        }
    }

    // Set file cache status
    public final void setStatus(String from, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(from, status);
        }
    }

    /**
     * Returns "" when there is no map; otherwise it returns whatever the map holds for the key.
     */
    public final String getPath(String file) {
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getPath(file);
        }
        return value;
    }

    /**
     * The receivers are removed first, so no helper result reaches a service being torn down. The
     * save must run before cacheMap is nulled, since saveIfChanged reads it. The listeners are
     * then detached because the map may stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver's result will not be received here, since the saver receiver is already
        // unregistered.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Interface to get access to methods of the service we can call to
     **/
    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder wrapping this service, so they call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Handles the five downloader broadcasts. A result applies to the in-memory map when it is
     * tagged with currentFile or when the map already has the key; otherwise DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = false;
            if (filename != null && filename.equals(AudioCacheService.this.currentFile)) {
                isCurrent = true;
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Marking the key pending here means its later DOWNLOADED, CANCELLED or
                        // ERROR lowers the counter.
                        addPending(from);
                        Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_DOWNLOADING);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra(EXTRA_FROM_URI, from);
                        myIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(myIntent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        boolean decrement = false;
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag and DOWNLOADED state go through the map, so the status
                        // listener stamps the change and broadcasts it.
                        cacheMap.setCached(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException on send, which is dropped here, so the
                                // download still completes.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the key is removed from the pending set, since isPending
                        // would return false afterwards. Only counted downloads lower the counter.
                        if (isCurrent || isPending(from)) {
                            decrement = true;
                        }
                        // Setting the empty set back to null keeps "null means nothing pending"
                        // true.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);
                        // The last counted download saves changes and removes the notification.
                        // Example: two downloads give a counter of 2; the first to finish leaves 1
                        // and the notification stays; the second brings it to 0, saves and stops
                        // foreground.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with a different cache file is handed to AudioCacheUpdater
                    // so that file's record gets the download. This runs even when the in-memory
                    // map also held the key. The updater's outcome arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // Copying all extras carries the autoplay flag and
                                    // PendingIntent along with the request.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                updaterIntent.putExtra(EXTRA_KEY, from);
                                updaterIntent.putExtra(EXTRA_PATH, path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        // Notification text is the part after the last '/', or else after the last
                        // '\\', or the whole path if neither appears. Example: "cache/a/song.mp3"
                        // gives "song.mp3".
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename2 = "";
                        if (path != null) {
                            int ptr = path.lastIndexOf('/');
                            if (ptr < 0) {
                                ptr = path.lastIndexOf('\\');
                            }
                            if (ptr >= 0) {
                                filename2 = path.substring(ptr + 1);
                            } else {
                                filename2 = path;
                            }
                        }
                        // A total of 0 yields setProgress(0, 0, false), which shows no progress
                        // bar.
                        Notification n = getNotificationBuilder()
                                .setContentText(filename2)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        boolean decrement = false;
                        // The state change alone produces BROADCAST_STATUS_CHANGE through the
                        // status listener; no other broadcast is sent for a cancellation.
                        cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(from)) {
                            decrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        boolean decrement = false;
                        cacheMap.setState(from, CacheItem.CacheState.ERROR);
                        // With no message a generic BROADCAST_ERROR is sent with an empty file;
                        // otherwise the message and key go out together.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message == null || message.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent myIntent = new Intent();
                            myIntent.setAction(BROADCAST_ERROR);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            myIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            myIntent.putExtra(EXTRA_FILE, from);
                            broadcastManager.sendBroadcast(myIntent);
                        }
                        if (isCurrent || isPending(from)) {
                            decrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Acts only on broadcasts naming the save in flight. Each outcome clears savingFile and starts
     * a queued load, if any. Only SAVED stamps lastSaveTime, so after a cancelled or failed save
     * isChanged() still reports true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // From here isChanged() stays false until the next state change or applied
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent myIntent = new Intent();
                    myIntent.setAction(BROADCAST_SAVED);
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(myIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoad clears queuedFile itself when the names match, and the clear
                        // afterwards covers a load skipped because the same name was already
                        // loading.
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * A LOADED flagged as merge-and-delete completes mergeAndDelete; an unflagged one applies a
     * normal load. The other three outcomes are handled differently for merge requests than for
     * normal loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean ok = false;
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.length() > 0) {

                        if (!filename.equals(currentFile)) {

                            // If the registry has no map for the old file's name, nothing is
                            // merged, ok stays false and no broadcast is sent.
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {

                                if (map != null) {

                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;

                                    // The old file's map receives the in-memory entries, becomes
                                    // current and is registered under currentFile, so the combined
                                    // map is saved under the current name.
                                    if (map != cacheMap) {
                                        if (cacheMap != null) {
                                            map.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = map;

                                    registerMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted in the background and
                                // the result is not checked.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onComplete(boolean success) {
                                        }

                                    });
                                    task.execute(path);
                                }
                                ok = true;
                                // The old name is marked so mergeAndDelete will not request it
                                // again, and its registry entry is dropped since its entries now
                                // live under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                            }

                        }

                    }
                    // A completed merge counts as a change, and LOADED is broadcast with the old
                    // file's name.
                    if (ok) {
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A normal load is applied only while its file is still current; a load for a
                    // file already switched away from is ignored here.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                        // With merge set, switchTo adopts the map registered for the name and
                        // folds the in-memory entries into it.
                        switchTo(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Counting the load as a change lets the next saveIfChanged write the
                        // merged map.
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge request a missing file is just marked, so it is not asked for again.
                // For a normal load, a generic error is sent when the name is the one loading.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on merge requests are ignored and the file is not marked, so a later
                // mergeAndDelete tries it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording a download into a cache file other than the current one. Only
     * keys pending in this service lower the counter, with the same clamp-save-stop sequence as
     * the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Decided before the key is removed, as in the downloader receiver.
                    boolean route = false;
                    if (isPending(key)) {
                        route = true;
                    }
                    if (route) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key not pending here gets the DOWNLOADED broadcast but leaves the
                        // counter untouched.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled or failed updates send no broadcast. They only release the pending key
                // and the count it held.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        boolean decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        boolean decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the "notfound_" flag that mergeAndDelete reads. apply() updates the in-memory
     * preferences at once and writes to disk in the background. The method is static, so the
     * context is passed in.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Each helper below sends on LocalBroadcastManager, so only receivers in this app's process
     * get the broadcast, and each sets CATEGORY_DEFAULT, which matching filters must list.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is set to "", so receivers reading it get an empty name rather than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures, with the key as the file and a message naming the path.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

}
