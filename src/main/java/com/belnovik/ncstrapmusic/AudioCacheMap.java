/*
 * Holds one cache record per track address in a ConcurrentHashMap, so services and screens on
 * different threads can update it. Setters create a record on first use, while getters never
 * insert and return CacheItem.empty() for an unknown key. setState tells the status listener only
 * of a real change. mergeFrom folds another map in and reports deleted duplicate files to the
 * delete listener. read and write store the map in an app-private file as one JSON object with one
 * nested object per key; the loader, saver and updater services are the callers.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An audio cache: track address to CacheItem, with the downloaded files under one directory. It
 * is kept in an app-private file as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * The map of no cache file.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so the setters throw NullPointerException for a null
     * key; only the getters check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Volatile so a listener set on one thread is seen by the thread that fires it. Each firing
     * copies the field into a local before the null check.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own music folder on external storage, which needs no storage permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belnovik.ncstrapmusic/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Where a download of the address goes: its last path segment, prefixed by the address's hash
     * so that two addresses with the same file name do not collide.
     */
    public String makePath(String key) {
        // Keeps the text after the last slash and turns every character other than letters,
        // digits, dot, underscore and hyphen into an underscore. For example, a key ending in /my
        // song!.mp3 gives my_song_.mp3.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Integer.toHexString treats the hash as unsigned, so a negative hash gives eight hex
        // digits and never a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or unknown key gets the empty item instead of null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The path of the entry for the key; a key without an entry is taken as a file name in the
     * directory.
     */
    public String getPath(String key) {
        CacheItem item = getItem(key);
        // Compares by identity with CacheItem.empty() to tell a missing key from a stored one.
        return item != CacheItem.empty() ? item.path : new File(getDirectory(), key).getPath();
    }

    public void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        // fileName is always derived from path, here and in read, so the two stay in step.
        item.fileName = new File(path).getName();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Only a real change reaches the listener; setting the same state again stays silent.
        if (item.state != state) {
            item.state = state;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Takes the other map's entries. Where both hold the key, the other's entry wins, unless only
     * this map's entry is cached; when both are cached in different files, the other's file is
     * deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // An absent or uncached entry here is replaced outright by the other map's item
            // object, which both maps then hold.
            if (mine == null || !mine.cached) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.cached && !theirs.path.equals(mine.path)) {
                boolean deleted = new File(theirs.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), theirs.path, deleted);
                }
            }
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        String text = Playlist.PlaylistLoader.readPrivateFile(context, filename);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject object = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.path = object.getString("path");
                item.fileName = new File(item.path).getName();
                item.progress = object.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed object, a missing field or an unknown state name all become IOException.
            // The loader therefore reports ERROR for them, not FILE_NOT_FOUND.
            throw new IOException("Not an audio cache: " + filename, e);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("cached", item.cached);
                object.put("state", item.state.name());
                object.put("path", item.path);
                object.put("progress", item.progress);
                json.put(entry.getKey(), object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's earlier content, so after a successful write it holds
        // exactly the current entries.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
