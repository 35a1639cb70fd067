/*
 * Writes the map that AudioCacheService has registered under the request's file name to the app's
 * private file of that name, then broadcasts the outcome with the file name attached. It runs in
 * the foreground, and a job taken up after onDestroy has set the flag answers CANCELLED without
 * writing.
 */
package com.alderix.mus2b.devapp;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map registered for FILENAME to the app's private file of that name, and answers
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
        // ERROR is the default outcome. It stays when getMap returns null for the name or when
        // writing throws.
        String result = "com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.ERROR";
        if (this.cancelled) {
            result = "com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.writeTo(this, fileName);
                result = "com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
