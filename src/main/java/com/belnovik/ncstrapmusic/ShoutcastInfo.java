/*
 * Holds a Shoutcast server's counts and song title, parsed from the comma-separated line of its
 * stats page. empty() returns one shared instance with zero counts and an empty title.
 */
package com.belnovik.ncstrapmusic;

/**
 * A Shoutcast server's stats, from its /7.html line: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate and the song on the stream.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /**
     * 1 while the stream is up, 0 without a source.
     */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "", so the shared empty instance and every parsed instance return a non-null
     * title.
     */
    private String songTitle = "";

    /**
     * The info of no server: what is shown when the stats could not be had.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The stats in a 7.html line, or null when it has too few fields or a count is not a number.
     * The song title is the rest of the line, commas and all.
     */
    static ShoutcastInfo parse(String line) {
        // The limit of 7 keeps any commas after the sixth one in the title. For example,
        // "5,1,10,100,4,128,Song, Remix" gives bitrate 128 and the title "Song, Remix".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // Each count is trimmed first, so spaces around the commas are allowed.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
