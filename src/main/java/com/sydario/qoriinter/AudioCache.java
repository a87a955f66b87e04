package com.sydario.qoriinter;

import android.app.PendingIntent;

/**
 * The audio cache as seen by its clients: the cached state of each url and the requests to
 * download one.
 */
public interface AudioCache {

    CacheItem getItem(String url);

    boolean containsItem(String url);

    boolean isItemDownloaded(String url);

    // Full path of the cached file, "" when the item has no file.
    String getItemPath(String url);

    String getItemFileName(String url);

    String getCacheDirectory();

    boolean requestDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
