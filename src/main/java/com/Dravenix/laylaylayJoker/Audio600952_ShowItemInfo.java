/*
 * Runnable that shows the track-info dialog for an item using only the item's title and
 * description. It closes dialog 3, cancels any pending lookup and clears the artist, album, year
 * and stream fields before showing dialog 2.
 */
package com.Dravenix.laylaylayJoker;

final class Audio600952_ShowItemInfo
  implements Runnable
{
  final Audio600952 audio;
  final AudioItem item;
  
  Audio600952_ShowItemInfo(Audio600952 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoLookup();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
