package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks a finished download in the cache table of another file than the current
 * one: the table registered under that name, else the one in the file, else a new one. It saves
 * the table and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Dravenix.laylaylayJoker.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without going to the foreground.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        // This uses the same notification id as AudioCacheSaver, so either service's notification
        // replaces the other's.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // A file that exists but is not a cache table throws IOException here and ends
                    // as ERROR; it is not replaced with a new table.
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            // With no saver passed, this save cannot be cancelled by the service being destroyed.
            AudioCacheSaver.save(this, filename, map, null);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
