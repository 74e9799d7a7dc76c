package com.Dravenix.laylaylayJoker;

/**
 * The other audio screen. Its track info dialog is Audio600952's, under the names its callbacks
 * use.
 */
public class Audio600884 extends Audio600952 {

    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        showTrackInfoDialog(item, streamInfo);
    }

    void resetPlaybackDisplay() {
        cancelTrackInfoLookup();
    }

    void prepareTrackInfoFields() {
        updateTrackInfoViews();
    }

    void refreshTrackInfoViews() {
        prepareTrackInfoDialog();
    }
}
