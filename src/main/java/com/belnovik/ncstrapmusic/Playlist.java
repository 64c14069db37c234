/*
 * Holds one screen's tracks together with the play position and the play order. It also holds the
 * three ways such a playlist is made: from resource arrays (BuiltInPlaylistBuilder), by expanding
 * remote M3U entries over the network (PlaylistBuilder), or from a saved JSON file
 * (PlaylistLoader, which also saves). Playlist keeps two index lists over the same items:
 * trackOrder, fixed as 0..n-1, and order, which shuffle() permutes. playOrder() picks one of them
 * by playlistMode, and advance() and previous() step through it from currentIndex. setCurrentIndex
 * stores -1, meaning no current track, for any index outside the items.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen with the order they play in: the track order while playlistMode
 * is SEQUENTIAL, else a shuffled order, made by shuffle() or on the first move in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /**
     * MANUAL is a next pressed by the user; TRACK_ENDED is the player reaching a track's end, where
     * ONE_TRACK repeats the track and OFF stops after the last one.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    private static final Random random = new Random();

    public final String id;
    public String title;
    public String baseUrl;
    public String artist;
    public String album;
    public String year;
    /**
     * The asset folder of bundled tracks: the part of the id before its first '/'.
     */
    public String folder;
    /**
     * The class of the screen that owns the playlist. The constructor derives it from the id, and
     * the builders or a loaded file may replace it.
     */
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode playlistMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept as the list passed in. The constructor builds order and trackOrder from its size once.
     */
    private final List<AudioItem> items;
    /**
     * The play order for SHUFFLE: a permutation of the item indices that shuffle() rearranges.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * Holds 0..n-1 in track order and is never changed after construction; it is used while the
     * playlist is SEQUENTIAL.
     */
    private final List<Integer> trackOrder;
    /**
     * Stays false until a shuffle() is made with a current track. While it is false, playOrder()
     * shuffles again on the next move.
     */
    private boolean shuffled;
    /**
     * A value of -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // With the id "Album/intro", folder is "Album" and the class name becomes this package
        // plus ".Album". An id without '/', or one starting with '/', leaves both null.
        int slash = id != null ? id.indexOf('/') : -1;
        if (slash > 0) {
            folder = id.substring(0, slash);
            // Each screen's playlist id starts with the screen's class name.
            activityClassName = Playlist.class.getPackage().getName() + "." + folder;
        }
        // Both index lists start as 0..n-1. trackOrder is a separate copy, so shuffling order
        // leaves it alone.
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        trackOrder = new ArrayList<Integer>(order);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // A -1 argument is never current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or -1 when
     * the track that ended was the last one and nothing repeats. A manual next, and ALL_TRACKS,
     * wrap around to the first track; ONE_TRACK keeps an ended track.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // With ONE_TRACK an ended track replays, while a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so position is 0 and the first track in play
        // order is chosen. For example, with order [2,0,1] and current track 0, position is 2 and
        // track 1 is chosen.
        int position = sequence.indexOf(currentIndex) + 1;
        // Past the end, an ended track with repeat OFF returns -1 and keeps currentIndex.
        // Otherwise play wraps to the first position.
        if (position >= sequence.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> sequence = playOrder();
        // From no current track, -1 - 1 = -2, which wraps to the last track in play order, as does
        // a step back from the first.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (playlistMode == ShuffleMode.SEQUENTIAL) {
            return trackOrder;
        }
        // A SHUFFLE playlist that was never shuffled, or was shuffled without a current track,
        // gets its order made here on first use, and the current track then leads it.
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    /**
     * A new random play order. The current track goes first, so the rest follow it; without one,
     * the order is made again on the first move.
     */
    public void shuffle() {
        Collections.shuffle(order, random);
        shuffled = currentIndex != -1;
        if (currentIndex != -1) {
            // This removes by value, not by position, because Integer.valueOf selects
            // remove(Object). For order [1,3,0,2] and current track 0, the result is [0,1,3,2].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Compares only the shuffle orders, not the items, so two unshuffled playlists of the same
     * size compare equal.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * The same playlist, whichever copy: the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks and the same current track.
     */
    public boolean matches(Playlist other) {
        // The items are compared one by one with AudioItem.areSame, in track order. Play order and
        // modes are not compared.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            if (!AudioItem.areSame(items.get(index), other.items.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first index whose item isSameAs the given one, or -1 when none is.
     */
    public int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).isSameAs(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); index++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * True when an entry of the arrays is a remote playlist, which must be expanded into its
     * tracks before it plays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop runs over files, so type entries beyond the files are ignored, and a missing
        // type counts as a null name.
        for (int index = 0; index < files.length; index++) {
            String type = index < types.length ? types[index] : null;
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the state that every playlist shares: the empty item that stands for "no track" has
     * not been given a track.
     */
    public static boolean verify() {
        AudioItem empty = AudioItem.empty();
        return empty.uri == null && empty.title == null;
    }

    /**
     * Builds one AudioItem per file. Shorter title or description arrays give "", and a missing
     * type passes null to TrackType.fromName, so the files array alone sets the track count.
     */
    private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int index = 0; index < files.length; index++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromName(index < types.length ? types[index] : null);
            tracks.add(new AudioItem(files[index], index < titles.length ? titles[index] : "",
                    index < descriptions.length ? descriptions[index] : "", type));
        }
        return tracks;
    }

    /**
     * Builds a screen's playlist from its resource arrays, as they are.
     */
    public static class BuiltInPlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode playlistMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public BuiltInPlaylistBuilder(Context context) {
        }

        /**
         * Appends, so several calls add their tracks one after another.
         */
        public BuiltInPlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                                    int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            tracks.addAll(readTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, tracks);
            playlist.title = title;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // A null activityClassName keeps the one the constructor derived from the id.
            if (activityClassName != null) {
                playlist.activityClassName = activityClassName;
            }
            // This shuffle has no current track yet, so the order is shuffled again on the first
            // move.
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist: each remote playlist entry (an M3U file) is fetched and replaced by the
     * tracks it lists. Relative entries are taken against baseUrl, or the M3U file's own address.
     * A running build stops at the next entry once cancelled.
     */
    public static class PlaylistBuilder {
        public final String id;
        public final String title;
        public String baseUrl;
        public String artist;
        public String album;
        public String year;
        /**
         * Volatile so that a cancel() from another thread is seen by a build() running on a worker
         * thread between entries.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private List<AudioItem> entries = new ArrayList<AudioItem>();

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces, rather than adds to, any tracks set before.
            entries = readTracks(files, titles, descriptions, types);
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        /**
         * The expanded playlist, or null when it was cancelled or a remote playlist could not be
         * fetched.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        // A playlist entry is replaced by all the tracks of its M3U file, and one
                        // failed fetch fails the whole build.
                        tracks.addAll(fetchM3u(resolve(baseUrl, entry.uri)));
                    } else {
                        // Remote entries and absolute paths stay as they are, while other local
                        // names are resolved against baseUrl. The entry object itself is changed.
                        if (baseUrl != null && !entry.isRemote() && !entry.uri.startsWith("/")) {
                            entry.uri = resolve(baseUrl, entry.uri);
                        }
                        tracks.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // FAILED, not CANCELLED, marks a malformed address or a failed fetch.
                state = PlaylistLoader.State.FAILED;
                return null;
            }
            // A cancel that arrives during the last fetch still wins over the finished list.
            if (isCancelled()) {
                return null;
            }
            for (AudioItem track : tracks) {
                // The playlist-level artist, album and year fill only the fields a track lacks.
                track.artist = track.artist != null ? track.artist : artist;
                track.album = track.album != null ? track.album : album;
                track.year = track.year != null ? track.year : year;
            }
            Playlist playlist = new Playlist(id, tracks);
            playlist.title = title;
            playlist.baseUrl = baseUrl;
            playlist.artist = artist;
            playlist.album = album;
            playlist.year = year;
            state = PlaylistLoader.State.DONE;
            return playlist;
        }

        private static String resolve(String base, String uri) throws IOException {
            return base == null ? uri : new URL(new URL(base), uri).toString();
        }

        /**
         * An M3U file: one address a line, with "#EXTINF:seconds,title" before it.
         */
        private static List<AudioItem> fetchM3u(String address) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String info = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Keeps the text after the first comma as the next track's title, so
                        // "#EXTINF:215,Song" gives "Song". A line without a comma clears it.
                        info = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Entries are resolved against the M3U file's own address, so relative
                        // names point beside it.
                        String uri = resolve(address, line);
                        // The address serves as the title until an #EXTINF title replaces it. Each
                        // such title is used once, then cleared.
                        AudioItem track = new AudioItem(uri, uri, "", AudioItem.TrackType.AUDIO);
                        if (info != null) {
                            track.title = info;
                        }
                        tracks.add(track);
                        info = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }
    }

    /**
     * Saves a playlist as JSON in an app-private file, with the time it was saved, and loads it
     * back. load() reads the file and its time; parse() then builds the playlist.
     */
    public static class PlaylistLoader {

        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that a cancel set from another thread is seen by load().
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Used only by save(), and set by the one-argument constructor.
         */
        private Playlist playlist;
        /**
         * The checked file content, which load() keeps for parse().
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, and content that is not a
         * saved playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load() keeps its state and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text = readPrivateFile(context, filename);
            try {
                JSONObject loaded = new JSONObject(text);
                // Both timestamp and items are required; a file missing either one goes FAILED.
                timestamp = loaded.getLong("timestamp");
                loaded.getJSONArray("items");
                // A cancel during the read drops the result and leaves the state CANCELLED, so
                // parse() then returns null.
                if (isCancelled()) {
                    return;
                }
                json = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * The text of an app-private file; a missing file throws FileNotFoundException.
         */
        static String readPrivateFile(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // The whole file is buffered in memory, then decoded as UTF-8.
            return bytes.toString("UTF-8");
        }

        /**
         * The playlist that load() read, or null without one.
         */
        public Playlist parse(Context context) {
            // There is no content when load() was not called, was cancelled or failed.
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.getJSONObject(index);
                    // The type field is required and must name a TrackType constant. An unknown
                    // name throws IllegalArgumentException, which is caught below.
                    AudioItem track = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null), AudioItem.TrackType.valueOf(object.getString("type")));
                    track.notes = object.optString("notes", null);
                    track.artist = object.optString("artist", null);
                    track.album = object.optString("album", null);
                    track.year = object.optString("year", null);
                    tracks.add(track);
                }
                // The loaded Playlist starts unshuffled because its order is not saved, so a
                // SHUFFLE playlist is shuffled again on its first move, around the restored
                // current track.
                Playlist loaded = new Playlist(json.getString("id"), tracks);
                loaded.title = json.optString("title", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.year = json.optString("year", null);
                if (json.has("activityClassName")) {
                    loaded.activityClassName = json.getString("activityClassName");
                }
                loaded.playlistMode = ShuffleMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index outside the loaded items becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            // Saving needs the one-argument constructor, because the playlist is read without a
            // null check.
            state = State.RUNNING;
            try {
                JSONObject object = new JSONObject();
                // The timestamp written here is the one that load() reads back into timestamp.
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                // putOpt skips null values, so absent fields are simply missing from the file and
                // load back as null through optString.
                object.putOpt("title", playlist.title);
                object.putOpt("baseUrl", playlist.baseUrl);
                object.putOpt("artist", playlist.artist);
                object.putOpt("album", playlist.album);
                object.putOpt("year", playlist.year);
                object.putOpt("activityClassName", playlist.activityClassName);
                object.put("playlistMode", playlist.playlistMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                // Only the current index is saved, not the shuffle order.
                object.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem track : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.putOpt("uri", track.uri);
                    item.putOpt("title", track.title);
                    item.putOpt("description", track.description);
                    item.putOpt("notes", track.notes);
                    item.putOpt("artist", track.artist);
                    item.putOpt("album", track.album);
                    item.putOpt("year", track.year);
                    item.put("type", track.type.name());
                    array.put(item);
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
