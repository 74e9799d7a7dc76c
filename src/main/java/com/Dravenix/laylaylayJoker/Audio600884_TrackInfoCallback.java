/*
 * Callback that fills the track-info fields of Audio600884 from a TrackInfo result plus the item's
 * title and description, then shows dialog 2 after removing dialog 3 and calling
 * cancelTrackInfoLookup.
 */
package com.Dravenix.laylaylayJoker;

final class Audio600884_TrackInfoCallback implements TrackInfoCallback {
    final Audio600884 audio;
    final AudioItem item;

    Audio600884_TrackInfoCallback(Audio600884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
