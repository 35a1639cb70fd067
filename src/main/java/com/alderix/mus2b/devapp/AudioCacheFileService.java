package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that writes a cache file, started with startForegroundService: it runs in the
 * foreground while it works, and a job not yet begun when it is stopped counts as cancelled.
 */
public abstract class AudioCacheFileService extends IntentService {
    /**
     * Set in onDestroy. onHandleIntent checks it before it starts a job, so a job still queued
     * when the service stops answers CANCELLED.
     */
    volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    AudioCacheFileService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Got once here, because the subclasses send their answer from onHandleIntent on the
        // worker thread.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires this soon after startForegroundService. The notification, on the
        // channel AudioCacheService creates, has an id of its own so that ending it leaves the
        // download notification be.
        this.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        this.stopForeground(true);
        super.onDestroy();
    }
}
