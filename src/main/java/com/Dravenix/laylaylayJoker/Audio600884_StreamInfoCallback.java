package com.Dravenix.laylaylayJoker;

/**
 * Receives stream metadata for one audio item and hands it to the activity.
 */
final class Audio600884_StreamInfoCallback implements ShoutcastInfoTask.AudioLoadCallback {
    final Audio600884 audio;
    final AudioItem item;

    Audio600884_StreamInfoCallback(Audio600884 t, AudioItem ai) {
        audio = t;
        item = ai;
    }

    @Override
    public final void onTrackLoaded(StreamInfo streaminfo) {
        audio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 keep the response text; other errors are dropped.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
