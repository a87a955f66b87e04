package com.sydario.qoriinter;

/**
 * The cached state of one url.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    // True when the file has been downloaded into the cache.
    public boolean cached;

    // Name of the file in the cache directory, "" when there is none.
    public String fileName = "";

    public Status status = Status.NONE;

    // Stored playback progress.
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
