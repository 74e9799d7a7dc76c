/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.Dravenix.laylaylayJoker;

import android.widget.Toast;

final class Audio600884_TrackInfoFailed implements Runnable {
    final Audio600884 audio;

    Audio600884_TrackInfoFailed(Audio600884 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
