/*
 * Reads metadata from a bundled asset on a background thread and passes the StreamInfo to the
 * helper on the main thread. A RuntimeException while reading gives StreamInfo.empty(), and the
 * retriever and the descriptor are released in either case.
 */
package com.Dravenix.laylaylayJoker;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate embedded in a bundled audio file.
 */
public class LocalAssetInfoTask extends BlinkTask<AssetFileDescriptor> {
    private final RemoteInfoHelper helper;

    public LocalAssetInfoTask(RemoteInfoHelper helper) {
        this.helper = helper;
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor descriptor = descriptors[0];
            // The offset and length pick out the asset's bytes within the file the descriptor
            // opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
            try {
                descriptors[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * The retriever's title and bitrate (in kbps), StreamInfo.empty() when it has neither.
     */
    static StreamInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        info.status = 1;
        info.streamTitle = title != null ? title : "";
        // The value is in bits per second, so "128000" gives 128. A value that is not a number
        // throws NumberFormatException, which doInBackground turns into StreamInfo.empty().
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Both checked and runtime failures are ignored, because the retriever is not used
            // again.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        helper.finished(streamInfo);
    }
}
