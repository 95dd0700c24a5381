package com.melrolio.DrDavidJeremiahMessages;

/**
 * The cache's entry for one audio url: whether its file is downloaded, where, its status and the
 * saved playback position.
 */
public class CacheItem {
    boolean pinned; // the file at path is downloaded
    String path = "";
    Status state = Status.NONE;
    int progress; // playback position in ms

    /**
     * The download and playback states of an item; a new item starts at NONE.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * Returns a new item with nothing set, for urls the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
