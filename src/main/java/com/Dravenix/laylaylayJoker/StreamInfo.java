package com.Dravenix.laylaylayJoker;

/**
 * What a stream's server or a file's metadata tells about a track. The shared empty() instance
 * stands for no information and is recognised by identity.
 */
public class StreamInfo {
    /**
     * EMPTY is shared and its fields are public, so a change to it would show in every empty()
     * result.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int listenerCapacity;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        // A streamTitle set to null reads as "".
        return streamTitle != null ? streamTitle : "";
    }
}
