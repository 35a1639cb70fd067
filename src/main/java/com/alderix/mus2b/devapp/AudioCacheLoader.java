/*
 * Reads a saved cache map on the service's worker thread, hands it to AudioCacheService under its
 * file name, and broadcasts the outcome locally. onCreate gets the broadcast manager before any
 * intent is handled. onHandleIntent reads the file into a fresh map that has the default capacity
 * and no delete listener. onDestroy sets the cancelled flag, which the handler checks once the
 * read is done, so a map read after the stop is never registered.
 */
package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's private file FILENAME into a new map, registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A map read when the service is stopped is not registered, and answers CANCELLED.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result;
        try {
            // Cancellation is checked only after the read. A stop during reading still reads the
            // whole file but leaves the registered maps as they were.
            cacheMap.readFrom(this, fileName);
            if (this.cancelled) {
                result = "com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, cacheMap);
                result = "com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, so a missing file gets its own
            // answer rather than ERROR.
            result = "com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
        // The request's flag is echoed back, false when the request left it out, so whoever
        // handles the answer knows what was asked.
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.MERGE_AND_DELETE", false));
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
