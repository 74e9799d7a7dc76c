/*
 * Runnable that shows the track-info dialog for an AudioItem using only the item's own title and
 * description. It removes dialog 3, calls cancelTrackInfoLookup and prepareTrackInfoDialog, blanks
 * the artist, album, year and Shoutcast fields, refreshes the views, marks the info as showing and
 * shows dialog 2.
 */
package com.Dravenix.laylaylayJoker;

final class Audio600884_ShowItemInfo implements Runnable {
    final Audio600884 audio;
    final AudioItem item;

    Audio600884_ShowItemInfo(Audio600884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoLookup();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
