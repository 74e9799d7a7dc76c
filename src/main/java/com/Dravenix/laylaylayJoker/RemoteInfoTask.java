/*
 * Points a MediaMetadataRetriever at a URL, lets LocalAssetInfoTask.read turn its metadata into a
 * StreamInfo, and hands that to the helper when done. A RuntimeException while opening or reading
 * yields StreamInfo.empty() instead.
 */
package com.Dravenix.laylaylayJoker;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate embedded in a remote audio file.
 */
public class RemoteInfoTask extends BlinkTask<String> {
    private final RemoteInfoHelper helper;

    public RemoteInfoTask(RemoteInfoHelper helper) {
        this.helper = helper;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is used; the empty map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return LocalAssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs on success and on failure alike, so the retriever is released in every case.
            LocalAssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        helper.finished(streamInfo);
    }
}
