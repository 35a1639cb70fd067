package com.alderix.mus2b.devapp;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheControl {
    /**
     * Told the key and its new status each time that status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadState state);
    }

    /**
     * False when the download was not started; the player screen then says the track is not
     * downloaded.
     */
    boolean download(String key);

    boolean deleteCache(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    void setCurrentFile(String fileName);
}
