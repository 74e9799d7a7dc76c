package com.Dravenix.laylaylayJoker;

/**
 * The audio cache settings: caching is on, and queued downloads are not resumed by themselves.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        // Caching cannot be switched off.
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        // Queued downloads wait until something starts them.
        return false;
    }
}
