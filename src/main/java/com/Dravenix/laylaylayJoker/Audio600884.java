package com.Dravenix.laylaylayJoker;

import android.app.Activity;

/**
 * The other audio screen, holding only what its track info callbacks use. Its track info steps
 * are not written yet: they are the subject of an open issue.
 */
public class Audio600884 extends Activity {
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
    }

    void resetPlaybackDisplay() {
    }

    void prepareTrackInfoFields() {
    }

    void refreshTrackInfoViews() {
    }
}
