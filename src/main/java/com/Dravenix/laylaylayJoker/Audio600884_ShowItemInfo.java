package com.Dravenix.laylaylayJoker;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio600884_ShowItemInfo implements Runnable {
    final Audio600884 audio;
    final AudioItem item;

    Audio600884_ShowItemInfo(Audio600884 t, AudioItem ai) {
        audio = t;
        item = ai;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetPlaybackDisplay();
        // Views are refreshed here before the new fields are assigned, so they show the values set
        // before this call.
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
