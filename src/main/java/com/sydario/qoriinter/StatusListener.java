package com.sydario.qoriinter;

/**
 * Told by AudioCacheMap whenever the status of an item changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
