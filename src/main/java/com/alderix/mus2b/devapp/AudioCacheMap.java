package com.alderix.mus2b.devapp;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio by key (the audio's URL). Its methods are synchronized: the saver, loader and
 * updater services read and change a map on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: each put of an unpinned key drops the oldest other unpinned item, never the key
     * just put.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    // FileDownloader writes a download beside its file under this suffix until it is complete, so
    // a broken download never looks cached.
    static final String TEMP_SUFFIX = ".part";

    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Counts every item, pinned ones included. Only unpinned items are dropped, so pinned items
     * can keep the map above this.
     */
    private final int capacity;
    // Kept in the order the keys came, so a full map drops its oldest item first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(AudioplayerApplication.getContext().getFilesDir(), "audio").getPath();
    }

    /**
     * The same name for the same key, readable in the download notification: a download asked for
     * again replaces the key's file instead of leaving the old one behind.
     */
    public String createFileName(String key) {
        // Null for a URL with no path, such as a bare host.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        // For a key ending in /My Song.mp3, the name is the key's hash in hex, then "-", then
        // My_Song.mp3.
        return Integer.toHexString(key.hashCode()) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        // An unknown key, or one with no file name yet, has no path, and so it has no temp path
        // either.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(this.getDirectory(), item.fileName).getPath();
    }

    public String getTempPath(String key) {
        String path = this.getFilePath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public synchronized boolean containsItem(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        // A copy, so a caller changing its fields does not change the map.
        return new CacheItem(item.fileName, item.status, item.progress, item.pinned);
    }

    public CacheItem.DownloadState getStatus(String key) {
        return this.getItem(key).status;
    }

    /**
     * A key counts as downloaded while it is pinned and its file is on disk. The status only tells
     * how its last request went: a cached key asked for again, or a deleted one, is READY.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.pinned && new File(this.getFilePath(key)).exists();
    }

    public synchronized void setFileName(String key, String fileName) {
        // Setting a value on an unknown key adds that key. Past capacity, this can drop another
        // key's item and its file.
        this.itemFor(key).fileName = fileName;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        this.itemFor(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        this.itemFor(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.DownloadState status) {
        CacheItem item = this.itemFor(key);
        // The listener hears only real changes; setting the same status again tells it nothing.
        if (item.status != status) {
            item.status = status;
            AudioCacheControl.StatusListener listener = this.statusListener;
            if (listener != null) {
                // Runs on the caller's thread while this map's lock is held.
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.DownloadState status) {
        // Progress is set first, so a listener called from setStatus finds the new progress
        // already stored.
        this.setProgress(key, progress);
        this.setStatus(key, status);
    }

    /**
     * The other map's items replace the items of the same keys here.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems;
        // Copied first, so no thread holds both maps' locks at once.
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = entry.getValue();
                // Each item is copied, so the two maps never share a CacheItem. Puts go one by
                // one, so a merge past capacity drops this map's oldest unpinned items and their
                // files.
                this.put(entry.getKey(), new CacheItem(item.fileName, item.status, item.progress, item.pinned));
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name. The lock is held while writing, so
     * two services saving the same map write one after the other, the later with the later state.
     */
    public synchronized void writeTo(Context context, String fileName) throws IOException {
        // Layout: the item count, then for each item its key, file name, status name, progress and
        // pinned flag. readFrom reads the same order.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                // Stored by enum name, so renaming a DownloadState makes older files fail in
                // valueOf.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items of the app's private file of that name; FileNotFoundException when there is
     * none.
     */
    public synchronized void readFrom(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // A count of zero or less reads no items. Items already in the map stay; a key read
            // again replaces its item.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                String itemFileName = in.readUTF();
                // An unknown name throws IllegalArgumentException, which is not an IOException.
                CacheItem.DownloadState status = CacheItem.DownloadState.valueOf(in.readUTF());
                int progress = in.readInt();
                // The pinned flag is read last, in the order writeTo wrote it.
                this.put(key, new CacheItem(itemFileName, status, progress, in.readBoolean()));
            }
        } finally {
            in.close();
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.put(key, item);
        }
        return item;
    }

    /**
     * Past its capacity the map drops its oldest unpinned item, other than the one just put, and
     * that item's file.
     */
    private void put(String key, CacheItem item) {
        // A key that is already present keeps its old place in the order, so asking for it again
        // does not make it newest.
        this.items.put(key, item);
        if (this.items.size() <= this.capacity) {
            return;
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem oldItem = entry.getValue();
            // The item just put is never dropped, even when it is the oldest unpinned one.
            if (!oldItem.pinned && !entry.getKey().equals(key)) {
                iterator.remove();
                File file = new File(this.getDirectory(), oldItem.fileName);
                // An item with no file name, or whose file is gone, is dropped without touching
                // the disk or telling the listener.
                if (oldItem.fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = this.deleteListener;
                    if (listener != null) {
                        // Called with this map's lock held.
                        listener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
                // At most one item is dropped per put. When all the others are pinned, none is
                // dropped and the map stays over capacity.
                return;
            }
        }
    }
}
