package com.melrolio.DrDavidJeremiahMessages;

/**
 * What a stream's server tells about the stream (its /7.html page).
 */
public class ShoutcastInfo {
    /**
     * Its title is empty, but callers tell it apart by identity, not by the title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /**
     * The numbers stay 0 until parse sets them, and always stay 0 in EMPTY.
     */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The title of the song playing now; empty when unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared instance meaning "no stream info"; callers compare it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
