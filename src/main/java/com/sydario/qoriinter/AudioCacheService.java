/*
 * Keeps the current audio cache map, which maps source URLs to cached file items, and runs helper
 * services to download, load, save and update it, turning their local broadcasts into its own.
 * onStartCommand turns intent actions into download, load, save or delete calls, and the bound
 * AudioCache interface reads and writes the same map. Download results come back through
 * FileDownloaderReceiver. It updates item status, forwards results for another cache set to
 * AudioCacheUpdater, and counts finished downloads down so the service leaves the foreground and
 * saves once none remain. Loads and saves run in AudioCacheLoader and AudioCacheSaver and are
 * matched by loaderFilename and saverFilename. Maps are shared with those helpers through a static
 * registry keyed by filename. onCreate must register the receivers before any helper reports back.
 */
package com.sydario.qoriinter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCache methods delegate to cacheMap and return defaults when it is null, as after
 * onDestroy: CacheItem.empty() for items, false for checks and "" for paths.
 */
public class AudioCacheService extends Service implements AudioCache {

    // Cache sets keyed by filename.
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager;
     * onCreate only creates one when the field is null, and onDestroy unregisters it and sets it
     * back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds. lastChangeTime is stamped on status changes and loads,
     * saveStartTime when a saver starts, and lastSaveTime copies saveStartTime when that save
     * reports SAVED. Example: save starts at 1000, a change lands at 1005, SAVED arrives, so
     * lastSaveTime is 1000 and 1005 >= 1000 still counts as unsaved.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * URLs with a download in flight. Created on first add and set back to null whenever a removal
     * empties it, so null means none pending.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the save in flight, or "" when none. It blocks a second save of the same name, and
     * saver results for any other name are ignored.
     */
    private String saverFilename;
    /**
     * Name of the load in flight, or "" when none; it plays the same blocking and matching role
     * for loader results as saverFilename does for saves.
     */
    private String loaderFilename;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once per downloader started in download and lowered by each result handled for a
     * pending URL; the handlers clamp it at zero before leaving the foreground.
     */
    private int activeDownloads;

    // Filename of the current cache set.
    String currentFileName = "";

    // The filename of a cache set that should be loaded once the current save
    // operation completes.
    private String queuedLoadFilename = "";

    // Optional listener that is notified of cache item status changes.
    private StatusListener externalListener;

    // Used to broadcast activity in this class.
    LocalBroadcastManager localBroadcastManager;

    // Default size of the cache map
    static int getDefaultCacheSize() { return 1024; }

    // Maps keyed by filename.  Used to switch between cache sets.
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so nothing is ever registered under "". A null map
        // removes the entry, e.g. registerCache("a", null) drops "a".
        if ((filename != null) && (filename.length() > 0)) {
            // The registry is created on the first usable registration, whether it adds or
            // removes.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Get a cache set by filename.
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;

        // Null comes back for an empty name, for a name never registered, and before any
        // registration at all.
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    // Drop the cache set registered under this filename.
    void releaseCache(String filename) {
        // Goes through registerCache, so a null or empty filename leaves the registry unchanged.
        registerCache(filename, null);
    }

    // A cache set is registered under this filename. The registry is static, so service is unused.
    static boolean isCacheLoaded(AudioCacheService service, String filename) {
        return getCacheMap(filename) != null;
    }

    // Write a cache set to the app's file of this name now, on the calling thread. Uses the
    // application context that onCreate stores in ConnectionChecker.
    static void writeCache(String filename, AudioCacheMap cacheMap) {
        // Nothing is written unless all four hold; ConnectionChecker.context is the application
        // context stored by onCreate, so before that the call does nothing.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (ConnectionChecker.context != null)) {
            try {
                AudioCacheMap.write(ConnectionChecker.context, filename, cacheMap);
            } catch (IOException e) {
                // A failed write leaves the file incomplete, and loading it then reports an error.
            }
        }
    }

    // This file has been marked as not found.
    static boolean isNotFound(Context context, String filename) {
        // The local holds the stored flag, so true means the file was marked not found. filename
        // must not be null, since its length is read before any check; an empty name returns
        // false.
        boolean found = false;

        if (filename.length() > 0) {
            // Reads the same private preferences file and key that markNotFound writes, e.g.
            // "a.cache" is stored under "notfound_a.cache".
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                found = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return found;
    }

    // Mark this file as not found.
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later isNotFound in this process sees true straight away.
                    editor.apply();
                }
            }
        }
    }

    // Save the current cache data set under the given filename.
    void save(String filename) {
        // The current cacheMap is saved whatever name is given, so save("b") registers the current
        // set under "b" and writes it there.
        startSaver(filename, cacheMap);
    }

    // The saver is started with an intent carrying the filename extra.
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Skipped for an empty name, a null map, or a save of this same name still in flight. A
        // save under another name may start meanwhile and then replaces saverFilename.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(saverFilename)) {

            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

            // The intent carries only the filename, so the map is made reachable through the
            // static registry under that name before the saver starts.
            registerCache(filename, cacheMap);

            serviceIntent.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);
            saverFilename = filename;
            // Stamped before the saver starts, so changes made while it runs are newer than the
            // lastSaveTime this value becomes on SAVED.
            saveStartTime = System.currentTimeMillis();

            // ContextCompat calls startForegroundService on Android 8 and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * These setters forward to the current map and do nothing when cacheMap is null.
     */
    public void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap!= null) {
            cacheMap.setItemStatus(url, status);
        }
    }

    public void setItemStatusAndProgress(String url, int progress, CacheItem.Status status) {
        if (cacheMap!= null) {
            cacheMap.setItemStatusAndProgress(url, progress, status);
        }
    }

    public void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(url, progress);
        }
    }

    public void setItemFlag(String url, boolean newValue) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(url, newValue);
        }
    }

    // ------------------- AudioCache Interface Methods ----------------------


    @Override
    public CacheItem getItem(String url) {
        return cacheMap!= null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String url) {
        return (cacheMap != null) ? cacheMap.containsItem(url) : false;
    }

    @Override
    public boolean isItemDownloaded(String url) {
        return (cacheMap != null) ? cacheMap.isDownloaded(url) : false;
    }

    @Override
    public String getItemPath(String url) {
        return (cacheMap != null) ? cacheMap.getPath(url) : "";
    }

    @Override
    public String getItemFileName(String url) {
        return (cacheMap != null) ? cacheMap.getFileName(url) : "";
    }

    // This returns the full file path of the cache directory.
    @Override
    public String getCacheDirectory() {
        // With no map the directory is "", so getFilePath then gives "/" plus the name.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    // The full path of a file in the cache directory.
    String getFilePath(String fileName) {
        // Example: directory "dir" and name "a.mp3" give "dir/a.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    @Override
    public boolean requestDownload(String url) {
        // A plain request: no overwrite, no autoplay and no autoplay intent.
        return download(url, false, false, null);
    }

    // Download a file.  Returns true if a FileDownloader was started, a download is
    // already in progress, or the file is already in the cache.
    @Override
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        // This file is already being downloaded
        if (isPendingDownload(url)) {
            // Checked before any validation, so a repeat request for a URL already in pendingUrls
            // returns true without a second downloader or a higher activeDownloads; the repeat's
            // overwrite and autoplay settings are dropped.
            return true;
        }

        // A null map or a null or empty url makes the method return false.
        if (cacheMap != null && (url != null) && (url.length() > 0)) {

            // With overwrite set, the cached copy is not looked at and the file is fetched again.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);

                // Double check that the file really exists on disk
                File file = new File(path);
                if (file != null) {
                    if (file.exists()) {
                        // Only when the file is really on disk is the item marked READY and
                        // ALREADY_IN_CACHE broadcast. An item flagged as downloaded whose file is
                        // gone falls through and is downloaded again.
                        cacheMap.setItemStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
            }

            // Don't attempt to download if there is no connectivity.
            if (ConnectionChecker.isConnected()) {
                // Without connectivity nothing changes and false is returned. Otherwise the item
                // is QUEUED before the downloader starts, so listeners see it waiting.
                cacheMap.setItemStatus(url, CacheItem.Status.QUEUED);

                // Make sure the directory containing the cached files exists
                File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false both on failure and when the directory already exists; its
                // result is not checked.
                dir.mkdirs();

                // The generated name is stored first, so getPath(url) in the extras below yields
                // the target path for this name.
                String fileName = cacheMap.generateFileName(url);
                cacheMap.setFileName(url, fileName);

                // Start the file downloader
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.sydario.qoriinter.extra.FROM_URI", url);
                serviceIntent.putExtra("com.sydario.qoriinter.extra.TO_PATH", cacheMap.getPath(url));
                serviceIntent.putExtra("com.sydario.qoriinter.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.sydario.qoriinter.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this value in the downloader's broadcasts with
                // currentFileName to tell whether a result belongs to the current set, which may
                // have switched since the start.
                serviceIntent.putExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.sydario.qoriinter.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is handed OVERWRITE false whatever overwrite value this method
                // received.
                serviceIntent.putExtra("com.sydario.qoriinter.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                serviceIntent.putStringArrayListExtra("com.sydario.qoriinter.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);


                // Only a started downloader raises activeDownloads and puts the service in the
                // foreground; its result lowers the count again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The downloader is started with plain startService, after this service has itself
                // entered the foreground.
                startService(serviceIntent);
                // Added after the start, so isPendingDownload answers true for it until a result
                // handler removes it.
                addPendingUrl(url);

                started = true;
            }
        }

        return started;
    }

    // Load a cache file.  The loader runs asynchronously and returns results using a broadcast receiver.
    void load(String filename) {
        // A load for a name that is still in flight is skipped. loaderFilename is cleared when the
        // loader reports LOADED, CANCELLED, or an error for that name.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loaderFilename)) {

            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

            serviceIntent.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);
            // Set before the loader starts, so its LOADED, CANCELLED and error broadcasts can be
            // matched to this request.
            loaderFilename = filename;

            startService(serviceIntent);

            // Clearing the queue here keeps the save receivers from starting the same load a
            // second time.
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    // Switch cache maps and optionally merge the current map into the new map.
    void switchCache(String newFilename, boolean updateCache) {
        // Looks the name up in the static registry, which the loader's result is matched against.
        AudioCacheMap newCache = getCacheMap(newFilename);

        // For an unknown name a fresh empty map becomes current and a load starts for it;
        // updateCache has no effect in this branch, and the old map stays only under its own
        // registry entry, if any.
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

            // Use this listener to broadcast changes when the file status changes.
            cacheMap.statusListener = broadcastStatusListener;

            // Start loading the new cache
            registerCache(newFilename, cacheMap);
            load(newFilename);
        }
        else {
            // An existing set takes over this service's delete and status listeners before it
            // becomes current.
            newCache.deleteListener = deleteListener;

            // Use this listener to broadcast changes when the file status changes.
            newCache.statusListener = broadcastStatusListener;

            // Merges only when asked, when there is a current map and when the two are different
            // objects. Example: with "a" current, switchCache("b", true) merges a's items into the
            // registered "b" map, and "b" becomes current.
            if (updateCache && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }

            cacheMap = newCache;
        }

        // Save the new filename
        currentFileName = newFilename;
    }

    public boolean delete(final String url) {
        // Needs a map, a non-empty url, connectivity and a downloaded item. Once these hold it
        // returns true, even when the path is empty or the file is already gone.
        if (cacheMap != null && (url != null) && (url.length() > 0) && ConnectionChecker.isConnected() && cacheMap.isDownloaded(url)) {
            // Get the full path of the file
            final String filePath = cacheMap.getPath(url);

            if ((filePath != null) && (filePath.length() > 0)) {

                File f = new File(filePath);
                if (f.exists()) {
                    // The item's flag and status change only in this callback, once the task
                    // reports its result; a failure leaves the item as it was and broadcasts an
                    // error naming the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The item stays in the map, but no longer counts as downloaded
                                // and is READY to be fetched again.
                                cacheMap.setItemFlag(url, false);
                                cacheMap.setItemStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filePath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });

                    // The task gets the path captured above, so the callback and the task work on
                    // the same file.
                    deleteTask.execute(filePath);
                }
                else {
                    // The file is not on disk, so reset the item.
                    cacheMap.setItemFlag(url, false);
                    // No DELETED broadcast is sent in this case; only the item's state is reset.
                    cacheMap.setItemStatus(url, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    // Reports the result of deleting a file that was removed from the cache.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Instance fields are set up in textual order, so this listener exists before the cacheMap
        // field declared below is built with it.
        @Override
        public void onDelete(String url, String filePath, boolean deleted) {
            // A successful delete broadcasts DELETED; a failed one broadcasts ERROR with a message
            // naming the path.
            if (deleted) {
                broadcastDeleted(url, filePath);
                return;
            }

            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    // The current cache data set.
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Uses the FROM_URI and TO_PATH keys that the downloader's own broadcasts use, so receivers
     * read both the same way.
     */
    void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.FROM_URI", key);
        intent.putExtra("com.sydario.qoriinter.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The requested file has already been downloaded
    private void broadcastAlreadyInCache(String key, String filePath) {
        // Same extras as DOWNLOADED, so a caller can treat a cache hit like a finished download.
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.FROM_URI", key);
        intent.putExtra("com.sydario.qoriinter.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.FROM_URI", key);
        intent.putExtra("com.sydario.qoriinter.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the filename and is used for both saver and loader cancellations.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a set has loaded, been switched to or been merged into the current set.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        // Error broadcast with an empty file name
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra gets whatever the caller passes; the delete paths pass the item's URL there.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sydario.qoriinter.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Stamping the time here makes hasUnsavedChanges report the change, so the next
            // saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.sydario.qoriinter.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Sent as the enum constant's name, which CacheItem.Status.valueOf turns back into the
            // status.
            intent.putExtra("com.sydario.qoriinter.extra.STATUS", status.name());
            intent.putExtra("com.sydario.qoriinter.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // The external listener is called after the broadcast, on the same thread.
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };


    // The number of active downloads is counted so the service only leaves the
    // foreground when all of them have finished.
    private void showForegroundNotification(Notification notification) {
        // startForeground with the same id replaces the shown notification, so all downloads share
        // one notification while each raises the count.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    boolean isPendingDownload(String url) {
        // A null url or an empty set answers false.
        return ((pendingUrls != null) && (url != null) && pendingUrls.contains(url));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so text and progress set for one download stay until overwritten;
        // download resets the text to "" for each new start.
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel created in onCreate on Android 8
            // and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves under currentFileName, so nothing is written while that name is empty; startSaver also
     * skips it when a save of that name is still running.
     */
    private void saveIfChanged() {
        // Don't save the map if nothing has changed since the last save
        if (hasUnsavedChanges()) {
            // Save the current map using the current filename
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // False until a status change or load stamps lastChangeTime. lastSaveTime is the start of
        // the last save reported SAVED, so a change in or after its millisecond counts as unsaved.
        return (lastChangeTime > 0) && (lastChangeTime >= lastSaveTime);
    }

    // ------------------------------------------------------------------------
    //                          Service Methods
    // ------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects an intent with an action. Unknown actions fall through and only the return value
        // applies.
        String action = intent.getAction();

        // START only brings the service up, and its setup happens in onCreate.
        if (action.equals("com.sydario.qoriinter.AudioCache.action.START")) {
        }
        else if (action.equals("com.sydario.qoriinter.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");

            // If no filename is included use the last one that was used
            if ((filename == null) || (filename.length() == 0)) {
                // With no filename extra and no current name, filename stays null or empty and
                // save does nothing.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }

            // If the onlyIfChanged flag is set the map will not be saved if it hasn't
            // changed since the last time it was saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sydario.qoriinter.extra.ONLY_IF_CHANGED", false);
            // Without the flag the map is saved every time; with it, only when hasUnsavedChanges
            // reports a change.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals("com.sydario.qoriinter.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");

            // If no filename is included use the last one that was used
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }

            // Only starts the loader; the current set changes when the loader reports LOADED.
            load(filename);
        }
        else if (action.equals("com.sydario.qoriinter.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.sydario.qoriinter.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sydario.qoriinter.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sydario.qoriinter.extra.AUTOPLAY", false);
            // Null when the extra is absent; download then adds no autoplay intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.sydario.qoriinter.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");

            // The boolean result is dropped; a request that fails the checks does nothing.
            delete(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service as an AudioCache.
        return new ServiceBinder<AudioCache>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first, because every receiver below is registered with it and every broadcast
        // method sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // writeCache relies on this context, so cache writes are possible only after a service
        // instance has been created.
        ConnectionChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Since Android version 8 notifications must have a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the channel's notifications without sound.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Start using a new empty cache set if there is none yet.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Without this listener, status changes of the map would not be broadcast or stamp
        // lastChangeTime.
        cacheMap.statusListener = broadcastStatusListener;


        // ----- Start the local broadcast receivers


        if (downloaderReceiver == null) {
            // Each filter lists CATEGORY_DEFAULT, and a broadcast carries through only if every
            // category it has is in the filter.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.sydario.qoriinter.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.sydario.qoriinter.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.sydario.qoriinter.FileDownloader.broadcast.ERROR");

            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.sydario.qoriinter.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.sydario.qoriinter.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.sydario.qoriinter.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A fresh saver receiver starts with no save in flight, so no earlier name blocks
                // the first save.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.sydario.qoriinter.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.sydario.qoriinter.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.sydario.qoriinter.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.sydario.qoriinter.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Likewise, no earlier load name blocks the first load.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.sydario.qoriinter.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.sydario.qoriinter.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.sydario.qoriinter.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below, so that save's result reaches no
        // receiver of this instance and lastSaveTime is not updated.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared with the receiver, since no result for the pending save can be matched any
            // more.
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache map if it has changed since the last save.
        saveIfChanged();

        // Detach the listeners from the current map and release it.
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its callbacks
            // are detached from this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on the AudioCache methods return their defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Does nothing beyond the base class, so downloads and the cache state are not touched
        // when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Handles the results of the AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every branch checks the name against saverFilename, so results for any other save
            // are dropped.
            String action = intent.getAction();
            String filename = null;

            if ("com.sydario.qoriinter.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
                if ((filename != null) && filename.equals(saverFilename)) {
                    // The save holds the changes made before it started.
                    lastSaveTime = saveStartTime;

                    Intent forwardIntent = new Intent();
                    forwardIntent.setAction("com.sydario.qoriinter.AudioCache.broadcast.SAVED");
                    forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    forwardIntent.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);

                    // Forwarded under this service's own SAVED action with the same filename.
                    localBroadcastManager.sendBroadcast(forwardIntent);

                    // Cleared so a later save of the same name can start.
                    saverFilename = "";

                    // A cache set is waiting to be loaded.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        // A load queued while a save ran starts only after that save ends with
                        // SAVED, CANCELLED or ERROR.
                        load(queuedLoadFilename);
                        queuedLoadFilename  = "";
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
                if ((filename != null) && filename.equals(saverFilename)) {
                    // Forwarded as this service's CANCELLED with the same filename.
                    broadcastCancelled(filename);

                    saverFilename = "";

                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        load(queuedLoadFilename);
                        queuedLoadFilename  = "";
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
                if ((filename != null) && filename.equals(saverFilename)) {
                    // Sent without the filename, using the empty-name error broadcast.
                    broadcastError();

                    saverFilename = "";

                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        load(queuedLoadFilename);
                        queuedLoadFilename  = "";
                    }
                }

                return;
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sydario.qoriinter.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
                // A LOADED broadcast with a null or empty name is ignored.
                if ((filename != null) && (filename.length() > 0)) {
                    // A cache set loaded for merging is merged into the current
                    // cache and then deleted.
                    if (intent.getBooleanExtra("com.sydario.qoriinter.extra.MERGE_AND_DELETE", false)) {
                        // Stays false unless the merge below happens, in which case LOADED is
                        // broadcast.
                        boolean removeCacheSet = false;

                        // A merge of the set that is already current is skipped.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {

                            // Only a set found in the registry under its name can be merged;
                            // otherwise nothing happens and no LOADED is sent.
                            AudioCacheMap newCache = getCacheMap(filename);

                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;

                                // Use this listener for items added to the new cache
                                newCache.statusListener = broadcastStatusListener;
                                // The current map merges into the loaded one, which takes over
                                // under currentFileName. Example: current "a", merge-load "b": b's
                                // map gets a's items, becomes current, is registered as "a", and
                                // "b" loses its file, its registry entry and its found status.
                                if ((newCache != cacheMap) && (cacheMap != null)) {
                                    newCache.mergeFrom(cacheMap);
                                }

                                // This cache will replace the current cache.
                                cacheMap = newCache;

                                registerCache(currentFileName, cacheMap);

                                // Delete the backing file of the merged cache set.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The result is ignored; the set is marked not found whether
                                    // or not the delete works.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });

                                    deleteTask.execute(filePath);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                removeCacheSet = true;

                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    // Only the old name's entry goes; the same map stays
                                    // registered under currentFileName.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (removeCacheSet) {
                            // The merged set differs from what was saved last, so the change time
                            // is stamped to let the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    else if (filename.equals(currentFileName) || filename.equals(loaderFilename)) {
                        // The requested cache map has loaded. A set loaded under another name
                        // than the current one takes over as the current set.
                        switchCache(filename, true);

                        // switchCache has just made the loaded set current, merging the previous
                        // current map into it when they differ, so a queued load of this name is
                        // no longer needed.
                        if (filename.equals(queuedLoadFilename)){
                            queuedLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared so a later load of the same name can start.
                        loaderFilename = "";
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");

                // A merge set whose file is missing is only marked not found; no error is
                // broadcast and loaderFilename is kept.
                if (intent.getBooleanExtra("com.sydario.qoriinter.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // For an ordinary load, the missing file is reported as an error with an empty
                    // name.
                    if ((filename != null) && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");

                // Errors of merge loads are dropped; ordinary loads report an error with an empty
                // name and clear loaderFilename.
                if (!intent.getBooleanExtra("com.sydario.qoriinter.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }

                return;
            }
        }
    }

    // Local broadcast receiver that handles broadcasts from the FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key;

            // True when the download was started for the current cache set.
            String filename = intent.getStringExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME");
            // The other handlers also act when the URL is in the current map, so a download
            // started under another set still updates this map.
            boolean forCurrentCache = (filename != null) && filename.equals(currentFileName);

            if ("com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
                // The URL is added to pendingUrls here without raising activeDownloads.
                if ((key != null) && (key.length() > 0) && (forCurrentCache || cacheMap.containsItem(key))) {
                    String path = intent.getStringExtra("com.sydario.qoriinter.extra.TO_PATH");
                    // Only DOWNLOADING reaches listeners here; the path from the broadcast is
                    // forwarded as is.
                    cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(key);

                    Intent forwardIntent = new Intent();
                    forwardIntent.setAction("com.sydario.qoriinter.AudioCache.broadcast.DOWNLOADING");
                    forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    forwardIntent.putExtra("com.sydario.qoriinter.extra.FROM_URI", key);
                    forwardIntent.putExtra("com.sydario.qoriinter.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(forwardIntent);
                }
            }

            if ("com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    // The current map is updated when the download belongs to the current set or
                    // when it already holds the URL.
                    if (forCurrentCache || cacheMap.containsItem(key)) {
                        String filePath = intent.getStringExtra("com.sydario.qoriinter.extra.TO_PATH");

                        // The flag is set before the status, so a listener seeing DOWNLOADED finds
                        // the item flagged.
                        cacheMap.setItemFlag(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);

                        // Immediately start player if requested
                        if (intent.getBooleanExtra("com.sydario.qoriinter.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled throws CanceledException,
                                    // which is ignored, so the player is just not started.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL leaves pendingUrls below, since isPendingDownload
                        // would answer false afterwards.
                        boolean wasPending = forCurrentCache || isPendingDownload(key);

                        // The source URL is no longer pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        if (wasPending) {
                            // Example: two downloads raise the count to 2; the first result takes
                            // it to 1, the second to 0, which saves the map if it changed and
                            // removes the notification.
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache set, so let the updater
                    // record it in that set.
                    if (!forCurrentCache) {
                        // The path is read again here, since the variable above exists only inside
                        // the current-map block.
                        String filePath = intent.getStringExtra("com.sydario.qoriinter.extra.TO_PATH");

                        // The updater is started only when the set name, the URL and the path are
                        // all present.
                        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty() && (filePath != null) && !filePath.isEmpty()) {
                            // An explicit intent with the SET_DOWNLOADED action, aimed at
                            // AudioCacheUpdater.
                            Intent serviceIntent = new Intent("com.sydario.qoriinter.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Add everything from the downloader
                            if (intent != null) {
                                // All downloader extras are carried over, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED result can start the
                                // player, unless the block above did for a key in the current map.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            // Removing the extra makes it read as false later, since
                            // getBooleanExtra then falls back to its default.
                            if (cacheMap.containsItem(key)) {
                                serviceIntent.removeExtra("com.sydario.qoriinter.extra.AUTOPLAY");
                            }

                            // Set after the copied extras, so these values win;
                            // AudioCacheUpdaterReceiver reads KEY and PATH back from the updater's
                            // results.
                            serviceIntent.putExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.sydario.qoriinter.extra.KEY", key);
                            serviceIntent.putExtra("com.sydario.qoriinter.extra.PATH", filePath);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (forCurrentCache || cacheMap.containsItem(key))) {
                    // Missing extras read as 0; both values are cast to int for setProgress below.
                    long progress = intent.getLongExtra("com.sydario.qoriinter.extra.PROGRESS_BYTES", 0);
                    long bytesToDownload = intent.getLongExtra("com.sydario.qoriinter.extra.TOTAL_BYTES", 0);

                    // Show only the file name part of the path
                    String progressMessage = "";
                    String filePath = intent.getStringExtra("com.sydario.qoriinter.extra.TO_PATH");
                    if (filePath != null) {
                        // Example: "dir/a.mp3" gives "a.mp3", "dir\a.mp3" falls back to the
                        // backslash and gives "a.mp3", and a name with no separator is shown
                        // whole.
                        int slashIndex = filePath.lastIndexOf('/');

                        if (slashIndex < 0) {
                            slashIndex = filePath.lastIndexOf('\\');
                        }

                        if (slashIndex >= 0) {
                            progressMessage = filePath.substring(slashIndex+1);
                        }
                        else {
                            progressMessage = filePath;
                        }
                    }

                    // Update the notification using progressMessage
                    Notification notification = getNotificationBuilder().
                            setContentText(progressMessage).
                            setProgress((int)bytesToDownload, (int)progress, false).build();

                    // Posted with the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.sydario.qoriinter.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (forCurrentCache || cacheMap.containsItem(key))) {
                    // Status CANCELLED is set for matching URLs even when they are not pending.
                    cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);

                    // Only a download still counted here lowers activeDownloads, so a result that
                    // arrives twice for a key that was already removed is not counted twice,
                    // except when it belongs to the current set.
                    if (forCurrentCache || isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (forCurrentCache || cacheMap.containsItem(key))) {
                    // Status ERROR is set before the error is broadcast.
                    cacheMap.setItemStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE");
                    // The downloader's message is sent under FILE, not under ERROR_MESSAGE;
                    // without a message, the empty-name error is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.sydario.qoriinter.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.sydario.qoriinter.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // The same counting rule as for CANCELLED applies.
                    if (forCurrentCache || isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    // Handles the results of the AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key = null;
            String filePath = null;

            if ("com.sydario.qoriinter.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY is the URL, copied into the updater's start intent by
                // FileDownloaderReceiver.
                key = intent.getStringExtra("com.sydario.qoriinter.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    filePath = intent.getStringExtra("com.sydario.qoriinter.extra.PATH");

                    // Immediately start player if requested
                    if (intent.getBooleanExtra("com.sydario.qoriinter.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending key lowers the count and may save the map and leave the
                    // foreground; any other key just gets a DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }

                        // The early return keeps DOWNLOADED from being sent twice.
                        return;
                    }

                    broadcastDownloaded(key, filePath);
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // A cancelled update lowers the count only for a pending key and broadcasts
                    // nothing.
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.sydario.qoriinter.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.sydario.qoriinter.extra.KEY");
                if ((key != null) && (key.length() > 0)) {

                    // An update error lowers the count only for a pending key and, unlike the
                    // downloader's ERROR, broadcasts nothing.
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

}
