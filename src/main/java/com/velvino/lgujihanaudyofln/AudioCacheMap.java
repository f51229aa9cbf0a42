package com.velvino.lgujihanaudyofln;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory: an item for each URL, kept in the order of use. Past maxEntries the
 * least recently used item is dropped, and the file of a dropped downloaded item is deleted.
 * AudioCacheSaver writes it to a file and AudioCacheLoader reads it back. The services use it from
 * several threads, so each call holds its lock.
 */
public class AudioCacheMap {
    /** Added to an item's path for the file that FileDownloader writes before renaming it. */
    static final String TEMP_SUFFIX = ".part";

    /** Holds nothing: an item put in is dropped at once. */
    public static final AudioCacheMap DUMMY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String key, String filepath, boolean result);
    }

    /** Told of each change of an item's status. */
    public StatusListener statusListener;

    /** Told of each file deleted, or not, when its item is dropped. */
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    String path = pathOf(item);
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onDelete(item.key, path, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /** The items of other replace those of the same URL. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> merged;
        synchronized (other) {
            merged = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : merged) items.put(item.key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void update(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Adds the item when the URL has none. */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** CacheItem.empty() when the URL has no item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The same name for the same URL, keeping the extension of its file. */
    public String createFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.isEmpty() ? name : name + "." + extension;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** "" when the URL has no file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    public String getTempPath(String key) {
        String path = getFilePath(key);
        return path.isEmpty() ? "" : path + TEMP_SUFFIX;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** Writes the items, least recently used first. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.key);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.downloaded);
        }
        data.flush();
    }

    /** Adds the items that writeTo wrote. */
    public synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(data.readUTF());
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            try {
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache file", e);
            }
            item.downloaded = data.readBoolean();
            items.put(item.key, item);
        }
    }
}
