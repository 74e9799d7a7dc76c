/*
 * Receives the result of a stream-info lookup for one item. Success opens the track-info dialog
 * with the stream details, while a failure stores the returned text only for the two error codes
 * tested below.
 */
package com.Dravenix.laylaylayJoker;

final class Audio600952_StreamInfoCallback
  implements ShoutcastInfoTask.AudioLoadCallback
{
  final Audio600952 audio;
  final AudioItem item;
  
  Audio600952_StreamInfoCallback(Audio600952 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(StreamInfo streamInfo)
  {
    this.audio.showTrackInfoDialog(this.item, streamInfo);
  }
  
  @Override
  public final void onLoadError(String html, int code)
  {
    // only these error codes keep the returned text
    if ((code == ShoutcastInfoTask.ERROR_SHORT_STATUS) || (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)) {
      this.audio.lastBadHtml = html;
    }
  }
}
