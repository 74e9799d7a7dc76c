package com.Dravenix.laylaylayJoker;

/**
 * The kind of player a screen drives.
 */
public enum PlayerType {
    /**
     * The only value, so every screen drives a stream player.
     */
    STREAM
}
