/*
 * Each request runs on the IntentService worker thread. onHandleIntent takes the file name, the
 * static load turns that file into an AudioCacheMap, and the outcome word becomes the end of the
 * broadcast action. load uses no service state, so AudioCacheUpdater calls it too. The destroyed
 * flag is the only state shared between threads: onDestroy sets it on the main thread and the
 * worker reads it.
 */
package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache table file of the app's files dir and registers the table under the file's name
 * (AudioCacheService.putCache); broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file
 * name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.Dravenix.laylaylayJoker.";
    /**
     * Volatile, so the worker thread sees the write that onDestroy makes on the main thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            // A table read while the service was being destroyed is not handed on.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file is an outcome of its own, so it is not logged the way read and parse
            // errors are.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a LOADED result gives the action
        // com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // The request's flag goes back unchanged, or false if the request had none, so the
        // receiver can act on it.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The table written by AudioCacheSaver.save; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        FileInputStream in = new FileInputStream(context.getFileStreamPath(filename));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is read into memory first, because JSONArray parses from one string.
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray entries = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.downloaded = entry.getBoolean("downloaded");
                // A state name that is not in CacheItem.Status makes valueOf throw
                // IllegalArgumentException, which is caught below.
                item.state = CacheItem.Status.valueOf(entry.getString("state"));
                item.filePath = entry.getString("path");
                item.progress = entry.getInt("progress");
                // When two entries share a uri, the later one replaces the earlier.
                map.items.put(entry.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both kinds of parse failure reach onHandleIntent as IOException and become ERROR;
            // FileNotFoundException comes earlier, from the FileInputStream constructor.
            throw new IOException("Not a cache table: " + filename, e);
        }
        return map;
    }
}
