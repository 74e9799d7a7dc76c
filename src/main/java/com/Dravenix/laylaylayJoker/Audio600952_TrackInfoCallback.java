/*
 * Fills the track-info fields from a finished lookup and then shows the dialog for the item.
 * Artist, album and year come from the result when it is non-null and are blanked otherwise. The
 * title and description come from the item in both cases, and the stream field is cleared.
 */
package com.Dravenix.laylaylayJoker;

final class Audio600952_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio600952 audio;
  final AudioItem item;
  
  Audio600952_TrackInfoCallback(Audio600952 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoLookup();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
