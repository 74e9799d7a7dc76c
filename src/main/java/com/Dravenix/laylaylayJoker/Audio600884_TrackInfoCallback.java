package com.Dravenix.laylaylayJoker;

/**
 * Fills the track info fields from the lookup result and opens dialog 2 after closing dialog 3.
 */
final class Audio600884_TrackInfoCallback implements TrackInfoCallback {
    final Audio600884 audio;
    final AudioItem item;

    Audio600884_TrackInfoCallback(Audio600884 t, AudioItem ai) {
        audio = t;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.resetPlaybackDisplay();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoFields();
        // Fields are set before the flag and refresh so the views read complete values.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
    }
}
