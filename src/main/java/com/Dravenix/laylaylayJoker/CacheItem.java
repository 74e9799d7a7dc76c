package com.Dravenix.laylaylayJoker;

/**
 * One entry of the audio cache: whether its file is downloaded, where it is, and what is being
 * done with the track.
 */
public class CacheItem {
    /**
     * The download states and, for a track that is in use, its playback state.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * empty() returns this one shared instance every time, so its fields are shared by all
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public Status state = Status.NONE;
    /**
     * Empty, not null, until the file is known.
     */
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
