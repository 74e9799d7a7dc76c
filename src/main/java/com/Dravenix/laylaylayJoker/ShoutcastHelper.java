package com.Dravenix.laylaylayJoker;

/**
 * Receives the result of a Shoutcast status lookup; a failed lookup finishes with
 * StreamInfo.empty().
 */
public abstract class ShoutcastHelper implements ShoutcastInfoTask.AudioLoadCallback {
    public abstract void finished(StreamInfo streamInfo);

    @Override
    public void onTrackLoaded(StreamInfo streamInfo) {
        finished(streamInfo);
    }

    @Override
    public void onLoadError(String url, int code) {
        finished(StreamInfo.empty());
    }
}
