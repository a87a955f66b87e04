package com.sydario.qoriinter;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A set of cached items keyed by url, holding at most a given number of items. Past that the
 * oldest item is dropped and its file deleted. The methods are synchronized because the saver
 * writes the set on a worker thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String url, String filePath, boolean deleted);
    }

    // A set that holds nothing: with size 0 every item put is dropped at once.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Version of the file form written by write.
    private static final int FORMAT_VERSION = 1;

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.size) {
                    dropFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    // Deletes the file of a dropped item and tells the delete listener.
    private void dropFile(String url, CacheItem item) {
        if (item.fileName.length() > 0) {
            String path = getDirectory() + "/" + item.fileName;
            File file = new File(path);
            boolean deleted = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDelete(url, path, deleted);
            }
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }

    // The item for the url, created when absent. A null url gets a throwaway item.
    private CacheItem obtain(String url) {
        if (url == null) {
            return CacheItem.empty();
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    // A copy of the item, or an empty item when absent.
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    // Full path of the item's file, "" when it has no file name.
    public synchronized String getPath(String url) {
        String fileName = getFileName(url);
        return (fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.fileName : "";
    }

    // The folder on external storage where cached files go.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sydario.qoriinter/files/audio_cache").getAbsolutePath();
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        setItemStatusAndProgress(url, null, status);
    }

    public void setItemStatusAndProgress(String url, int progress, CacheItem.Status status) {
        setItemStatusAndProgress(url, Integer.valueOf(progress), status);
    }

    // The status listener is told outside the lock, and only when the status changed.
    private void setItemStatusAndProgress(String url, Integer progress, CacheItem.Status status) {
        boolean changed;
        StatusListener listener;
        synchronized (this) {
            CacheItem item = items.get(url);
            changed = (url != null) && ((item == null) || (item.status != status));
            item = obtain(url);
            if (progress != null) {
                item.progress = progress;
            }
            item.status = status;
            listener = statusListener;
        }
        if (changed && (listener != null)) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setItemProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setItemFlag(String url, boolean cached) {
        obtain(url).cached = cached;
    }

    public synchronized void setFileName(String url, String fileName) {
        obtain(url).fileName = (fileName != null) ? fileName : "";
    }

    /**
     * A file name unique to the url: a hash of the normalized url, with the extension of the
     * url's path kept (for example ".mp3").
     */
    public String generateFileName(String url) {
        String name = UUID.nameUUIDFromBytes(AudioItem.normalizeUri(url).getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        String segment = Uri.parse(url.trim()).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if ((dot >= 0) && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            name += segment.substring(dot);
        }
        return name;
    }

    /**
     * Takes the items of the other set that this one lacks, or that are cached there but not
     * here.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || (entry.getValue().cached && !mine.cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the set to the app's private file of that name: version, size, item count, then
     * url, cached flag, file name, status name and progress of each item, oldest first.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            synchronized (map) {
                out.writeInt(FORMAT_VERSION);
                out.writeInt(map.size);
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a set written by write, with no listeners. Throws FileNotFoundException when there is
     * no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown audio cache format: " + filename);
            }
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(url, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown item status in " + filename, e);
        } finally {
            in.close();
        }
    }
}
