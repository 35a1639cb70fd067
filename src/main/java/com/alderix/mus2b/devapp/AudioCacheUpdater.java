/*
 * Handles only the SET_DOWNLOADED action and drops any other intent without a broadcast. It uses
 * the registered map for the named cache file or, when none is registered, reads that file into a
 * new map. It then marks the key pinned and DOWNLOADED under the downloaded file's name and writes
 * the map back. The answer carries KEY and PATH back and passes the autoplay extras through
 * unchanged.
 */
package com.alderix.mus2b.devapp;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the current one: marks KEY downloaded
 * at PATH in that file's map, saves it, and answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns here and sends no answer at all.
        if (!"com.alderix.mus2b.devapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alderix.mus2b.devapp.extra.KEY");
        String path = intent.getStringExtra("com.alderix.mus2b.devapp.extra.PATH");
        String result = "com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.ERROR";
        if (this.cancelled) {
            result = "com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // The registered map is the one the service saves; else the file is read.
                AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
                if (cacheMap == null) {
                    // A map read here has no delete listener, so an item dropped for capacity
                    // loses its file with no one told. A missing cache file throws
                    // FileNotFoundException, an IOException, and answers ERROR.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    cacheMap.readFrom(this, fileName);
                }
                // Only the last path segment is stored. For example, a PATH ending in
                // audio/1a2b-song.mp3 stores 1a2b-song.mp3, which getFilePath later joins to the
                // map's audio directory.
                cacheMap.setFileName(key, new File(path).getName());
                // Pinning is what isDownloaded requires besides the file, and put never drops a
                // pinned item when the map is over capacity.
                cacheMap.setPinned(key, true);
                cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                cacheMap.writeTo(this, fileName);
                result = "com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.KEY", key);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.PATH", path);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", false));
        // The autoplay intent is copied only when the request carried one.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
