/*
 * Holds one playlist track's text fields and its TrackType, and decides from the uri how the track
 * is reached. An http or https address is remote, and any other non-empty uri is an asset path. As
 * a Parcelable it writes every field as a string in a fixed order, which createFromParcel reads
 * back in the same order.
 */
package com.belnovik.ncstrapmusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a bundled asset, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type named in a playlist's track_types array: "stream" is a live stream,
     * "playlist" a remote M3U playlist that expanding replaces by its tracks, anything else a file.
     */
    public enum TrackType {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Matching ignores case, and a null or unknown name falls back to AUDIO.
         */
        static TrackType fromName(String name) {
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return AUDIO;
        }
    }

    /**
     * One shared instance, so callers can test for empty() by identity.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String notes;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no track"; it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A bundled track, opened from the app's assets under the playlist's folder.
     */
    public boolean isAsset() {
        // A null or empty uri counts as neither asset nor remote.
        return uri != null && uri.length() > 0 && !isRemote();
    }

    public boolean isDownloadable() {
        // A live stream has no end to download, so only remote items that are not streams qualify.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * The same track: the same uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        // Null fields match null, so two items with the same uri and no title count as the same
        // track; the other fields are ignored.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Also true when both are null, through the identity check.
        return first == second || (first != null && first.isSameAs(second));
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(notes);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written last as its name, and createFromParcel reads it back with valueOf.
        // The read order must mirror this write order exactly.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.notes = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
