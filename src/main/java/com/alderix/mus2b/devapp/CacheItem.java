package com.alderix.mus2b.devapp;

/**
 * What the cache knows of one audio: its file name in the cache folder, where its download
 * stands, the bytes received so far, and whether it is pinned (kept when the map is full).
 */
public class CacheItem {
    public enum DownloadState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName;
    DownloadState status;
    int progress;
    boolean pinned;

    CacheItem(String fileName, DownloadState status, int progress, boolean pinned) {
        this.fileName = fileName;
        this.status = status;
        this.progress = progress;
        this.pinned = pinned;
    }

    public static CacheItem empty() {
        // Blank placeholder: no file name, READY, no bytes received, not pinned.
        return new CacheItem("", DownloadState.READY, 0, false);
    }
}
