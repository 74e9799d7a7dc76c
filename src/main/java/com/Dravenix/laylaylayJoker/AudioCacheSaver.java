package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the cache table registered under a file name (AudioCacheService.getCache) to that file in
 * the app's files dir, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.Dravenix.laylaylayJoker.";
    /**
     * This is volatile because it is set by onDestroy on the main thread and read by save on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // It is started as a foreground service, so it shows that it works.
        startForeground(R.id.audio_cache_notification, notification(this));
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // When no table is registered under the name, the file is left alone and ERROR is
        // broadcast.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // The saver passes itself so that save can see whether the service was destroyed.
                result = save(this, filename, map, this) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // With true, the foreground notification is removed when each request ends.
        stopForeground(true);
    }

    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Writes the table as JSON, one entry per URI, beside the file and then in its place, so that
     * a save that is cancelled, by the service being destroyed, leaves the old file. Returns false
     * when cancelled.
     */
    static boolean save(Context context, String filename, AudioCacheMap map, AudioCacheSaver saver) throws IOException {
        // The whole JSON is built in memory first, so a JSON failure throws before any file is
        // written.
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("path", item.filePath)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(filename);
        // The temporary file sits beside the target in the same folder, so the rename does not
        // cross file systems.
        File part = new File(file.getPath() + ".part");
        Writer writer = new OutputStreamWriter(new FileOutputStream(part), "UTF-8");
        try {
            writer.write(entries.toString());
        } finally {
            writer.close();
        }
        // Destruction is checked once, after the write is done. A destroy during the write still
        // ends with the .part file being deleted.
        if (saver != null && saver.destroyed) {
            part.delete();
            return false;
        }
        // When the rename fails, the .part file stays and the old file is kept.
        if (!part.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
        return true;
    }
}
