package com.Dravenix.laylaylayJoker;

/**
 * A store of downloaded tracks that reports the status changes of its entries.
 */
public interface Cache {
    /**
     * Told the full URI of an entry and the status it has just moved to.
     */
    interface StatusListener {
        void onStatusChanged(String fullURI, CacheItem.Status status);
    }
}
