package com.Dravenix.laylaylayJoker;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache table: for each track URI its cache entry. Status changes are reported to the
 * status listener.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fullURI, String path, boolean deleted);
    }

    /**
     * This is one shared instance, so anything written through it is seen by every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Cache.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * A ConcurrentHashMap rejects null keys. getItem, getStatus, getPath and the setters therefore
     * throw NullPointerException for a null URI; only hasEntry and isCached check for it.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter creates the entry on first write. Readers never add a URI to the table.
     */
    private CacheItem entry(String fullURI) {
        CacheItem item = items.get(fullURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fullURI, item);
        }
        return item;
    }

    boolean hasEntry(String fullURI) {
        return fullURI != null && items.containsKey(fullURI);
    }

    boolean isCached(String fullURI) {
        CacheItem item = fullURI != null ? items.get(fullURI) : null;
        return item != null && item.downloaded;
    }

    void setCached(String fullURI, boolean cached) {
        entry(fullURI).downloaded = cached;
    }

    CacheItem getItem(String fullURI) {
        return items.get(fullURI);
    }

    CacheItem.Status getStatus(String fullURI) {
        CacheItem item = items.get(fullURI);
        // An unknown URI reads as NONE without creating an entry.
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    void setStatus(String fullURI, CacheItem.Status status) {
        CacheItem item = entry(fullURI);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fullURI, status);
            }
        }
    }

    void setProgress(String fullURI, int progress) {
        entry(fullURI).progress = progress;
    }

    String getPath(String fullURI) {
        CacheItem item = items.get(fullURI);
        return item != null ? item.filePath : null;
    }

    void setPath(String fullURI, String path) {
        entry(fullURI).filePath = path;
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Dravenix.laylaylayJoker/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for the URI: its last segment, made unique by the URI's hash.
     */
    String createPath(String fullURI) {
        // For ".../My Song.mp3" the name part is "My_Song.mp3". A URI ending in '/' leaves the
        // name empty, so the path ends in the hash and '_'.
        String name = fullURI.substring(fullURI.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps apart URIs with the same last segment, unless their hashes
        // collide.
        return new File(getDirectory(), Integer.toHexString(fullURI.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds the other map's entries for the URIs this one does not hold.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Entries already present win. The other map's CacheItem objects are taken over, not
            // copied.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
