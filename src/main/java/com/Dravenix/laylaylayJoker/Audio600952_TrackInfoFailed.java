/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Dravenix.laylaylayJoker;

import android.widget.Toast;

final class Audio600952_TrackInfoFailed
  implements Runnable
{
  final Audio600952 audio;
  
  Audio600952_TrackInfoFailed(Audio600952 audio)
  {
    this.audio = audio;
  }
  
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
