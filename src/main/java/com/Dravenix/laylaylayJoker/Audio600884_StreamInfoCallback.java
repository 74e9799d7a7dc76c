/*
 * Receives the result of a ShoutcastInfoTask for one AudioItem: success passes the item and stream
 * info to showTrackInfoDialog. On failure only the two status-page error codes keep the returned
 * HTML in lastBadHtml, and other errors are ignored.
 */
package com.Dravenix.laylaylayJoker;

final class Audio600884_StreamInfoCallback implements ShoutcastInfoTask.AudioLoadCallback {
    final Audio600884 audio;
    final AudioItem item;

    Audio600884_StreamInfoCallback(Audio600884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        audio.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onLoadError(String html, int code) {
        if (code == ShoutcastInfoTask.ERROR_SHORT_STATUS || code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadHtml = html;
        }
    }
}
