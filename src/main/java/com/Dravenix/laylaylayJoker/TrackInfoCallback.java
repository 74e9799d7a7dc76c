package com.Dravenix.laylaylayJoker;

/**
 * Receives a track's info, null when none was found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
