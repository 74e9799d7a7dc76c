package com.Dravenix.laylaylayJoker;

/**
 * A track's artist, album and year.
 */
public class TrackInfo {
    /**
     * No field has a default, so each is null until it is set.
     */
    public String artist;
    public String album;
    public String year;
}
