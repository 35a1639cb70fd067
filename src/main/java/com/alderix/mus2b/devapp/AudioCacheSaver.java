package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered for FILENAME to the app's private file of that name, and answers
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService, on the channel
     * AudioCacheService creates, with an id of its own so that ending it leaves the download
     * notification be.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires this soon after startForegroundService.
        this.startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save not yet begun when the service is stopped answers CANCELLED.
        this.cancelled = true;
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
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
