/*
 * Runs an Android service that keeps a map of cached audio downloads for one cache file at a time
 * and drives helper services that download, load, save and update that cache, all through
 * in-process local broadcasts. Requests come in as start-command actions or as direct calls on the
 * bound service. Downloads go to the downloader service, and its broadcasts update the current map
 * and are sent on again under this cache's own actions. A static registry keyed by cache file name
 * holds maps for the saver and loader and keeps them across file switches. Three timestamps decide
 * when a save is due, and a download counter decides when the foreground notification ends and a
 * flush runs.
 */
package com.alderix.mus2b.devapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCacheControl {
    /**
     * Name of the cache file the current map belongs to; empty until a file is set. It is stamped
     * on outgoing download and cancel intents so that their replies can be matched against it.
     */
    private String currentFileName;
    /**
     * File a plain load was started for, or empty when none is running. startLoad refuses a second
     * request for the same name, and loader CANCELLED and error replies count only when they name
     * this file.
     */
    private String loadingFileName;
    /**
     * When non-empty, a load to run once the running save ends; each saver reply that matches
     * savingFileName starts it and clears it.
     */
    private String pendingLoadName;
    /**
     * File a save is running for, or empty. startSave ignores a second save for the same name
     * while it is set, and saver replies are acted on only when their file name equals it.
     */
    private String savingFileName;
    /**
     * The current cache map. It is set to null only in onDestroy, which is why every delegate
     * below checks it.
     */
    private AudioCacheMap cacheMap;
    /**
     * Registry shared by every instance, created on first registerMap. A ConcurrentHashMap holds
     * no null values, so registerMap removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Together with lastSaveTime this decides hasUnsavedChanges. Example: a change at 1000, a save
     * starting at 1200, another change at 1300 and then SAVED: lastSaveTime becomes 1200, which is
     * below 1300, so the map still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when the saver is started, not when it replies, so changes made while a save runs are
     * not counted as saved.
     */
    private long saveStartTime;
    /**
     * Number of downloads this service started with startDownloadForeground. Each end event for a
     * tracked key lowers it, it is clamped at zero, and reaching zero triggers a flush and leaves
     * the foreground state.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight that this service tracks. It is null rather than empty when
     * nothing is pending; addPendingDownload creates it and every removal path nulls it again once
     * empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same builder and keeps the
     * channel, title and icon set in getNotificationBuilder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every receiver and every outgoing broadcast in this class go through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers are created and registered once in onCreate and unregistered and nulled
     * in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional outer listener; cacheStatusListener forwards each status change to it after
     * broadcasting, and a null value is skipped.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Given to every map that becomes current, so deletions the map performs are reported as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Attached to each map that becomes current; it records the change time and broadcasts
     * STATUS_CHANGE.
     */
    private AudioCacheControl.StatusListener cacheStatusListener;
    /**
     * Receives the downloader service's five broadcasts. Each branch first checks that the event
     * belongs to the current map, updates the item's status, then does the tracking and foreground
     * bookkeeping that the event's outcome calls for.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME");
            // An event is handled against cacheMap when it carries the current cache file name or
            // when the current map reports its key as downloaded. Example: with currentFileName
            // "a", an event tagged "a" passes; an event tagged "b" passes only for a key
            // cacheMap.isDownloaded accepts.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.alderix.mus2b.devapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.alderix.mus2b.devapp.extra.TO_PATH");
                    // The key becomes pending here as well as in enqueueDownload; the set ignores
                    // the duplicate, so a key queued by this service stays a single entry.
                    cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    // Listeners of the cache hear DOWNLOADING with the same key and target path
                    // that the downloader reported.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.alderix.mus2b.devapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.alderix.mus2b.devapp.extra.TO_PATH");
                        // A finished file is pinned in the map and marked DOWNLOADED before any
                        // autoplay starts.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);
                        // Autoplay runs only when the flag is set and a PendingIntent came along;
                        // a cancelled PendingIntent is ignored and the rest of the handling goes
                        // on.
                        if (intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", false)) {
                            PendingIntent pIntent = intent.getParcelableExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isPendingDownload
                        // would return false afterwards and the counter would not be lowered.
                        boolean tracked = isCurrent || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads lower the counter. Example: two downloads
                        // started, activeDownloads is 2; the first DOWNLOADED leaves 1 and the
                        // notification stays; the second reaches 0, the current map is saved if it
                        // changed and stopForeground(true) removes the notification.
                        if (tracked && --AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.flushIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    // An event tagged with another cache file, whether or not it was handled
                    // above, is handed to the updater with that file's name so its own cache
                    // records the result; setDownloadedInCache drops it when the name or path is
                    // empty.
                    if (!isCurrent) {
                        AudioCacheService.this.setDownloadedInCache(
                                cacheFileName,
                                fromUri,
                                intent.getStringExtra("com.alderix.mus2b.devapp.extra.TO_PATH"),
                                intent
                                );
                    }
                }
            }
            if ("com.alderix.mus2b.devapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrent || cacheMap.isDownloaded(fromUri)
                        )) {
                    // Missing extras default to 0.
                    long byteCount = intent.getLongExtra("com.alderix.mus2b.devapp.extra.PROGRESS_BYTES", 0);
                    long maxBytes = intent.getLongExtra("com.alderix.mus2b.devapp.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.alderix.mus2b.devapp.extra.TO_PATH");
                    String fileMsg = "";
                    if (toPath != null) {
                        // Only the last path segment is shown in the notification; when neither
                        // separator is present, the whole path is shown.
                        int nameIndex = toPath.lastIndexOf('/');
                        if (nameIndex < 0) {
                            nameIndex = toPath.lastIndexOf('\\');
                        }
                        // Example: toPath "/data/x/a.mp3" has its last '/' at index 7, so the
                        // notification shows substring(8), "a.mp3".
                        fileMsg = nameIndex >= 0 ? toPath.substring(nameIndex + 1) : toPath;
                    }
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place instead of adding a second one.
                    Notification progressNotification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileMsg)
                            .setProgress((int)maxBytes, (int)byteCount, false)
                            .build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            if ("com.alderix.mus2b.devapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrent || cacheMap.isDownloaded(fromUri)
                        )) {
                    // The status changes for any matching event, but the counter and pending set
                    // change only for tracked keys.
                    cacheMap.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Same end-of-download rule as for DOWNLOADED: clamp at zero, then flush
                        // and leave the foreground state.
                        if (--AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.flushIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.alderix.mus2b.devapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (
                        isCurrent || cacheMap.isDownloaded(fromUri)
                        )) {
                    cacheMap.setStatus(fromUri, CacheItem.DownloadState.ERROR);
                    String errorMessage = intent.getStringExtra("com.alderix.mus2b.devapp.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent on in the FILE extra; without one the
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Tracking is released as for CANCELLED, so an error also counts as the end of
                    // that download.
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (--AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.flushIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives the saver's replies. All three outcomes end the running save and start any queued
     * load, but only SAVED moves lastSaveTime, so after CANCELLED or ERROR the changes stay
     * unsaved and the next flushIfChanged tries again.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                // Only the save this service started is acknowledged, matched by file name.
                // lastSaveTime moves forward here to when the save started, and that is what makes
                // hasUnsavedChanges false again for the changes the save wrote.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing the name lets startSave accept a new save for the same file.
                    AudioCacheService.this.savingFileName = "";
                    // A load queued behind the save starts only once the save has ended.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the loader's replies. A MERGE_AND_DELETE reply comes from loadAndMerge and folds
     * another cache file into the current one; a plain reply finishes a load started by startLoad.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In the merge path the loaded file must differ from the current one and must
                    // have a map in the registry; otherwise nothing changes and nothing is
                    // broadcast.
                    if (intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.MERGE_AND_DELETE", false)) {
                        boolean wasUpdated = false;
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The loaded map takes the current map's listeners and has
                                    // mergeFrom called with the current map, then becomes the
                                    // current map and is registered under the current file name,
                                    // not under the loaded one.
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // outcome is not checked.
                                File backingFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String backingFilePath = backingFile.getAbsolutePath();
                                if (backingFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // the merged cache file is simply dropped, whatever the outcome
                                        }
                                    }).execute(backingFilePath);
                                }
                                // The mark makes loadAndMerge skip this file from now on, and the
                                // registry entry under the merged file's own name is dropped.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                wasUpdated = true;
                            }
                        }
                        if (wasUpdated) {
                            // Bumping the change time makes the next flushIfChanged save the
                            // merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // The loader's map for this file, looked up in the registry, gets the
                        // current entries merged in. If the registry has no map for the name,
                        // switchToFile installs an empty one, and its startLoad call does nothing
                        // because loadingFileName still equals this name until it is cleared
                        // below.
                        AudioCacheService.this.switchToFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        // The merged result counts as a change so that it will be saved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // Another file's map stays registered by the loader for a later switch.
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                // Only the load this service started is reported as cancelled.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                // Merge loads never set loadingFileName, so a missing file in that path is only
                // marked as not found and no error is broadcast.
                if (intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
                // Errors from merge loads are dropped; errors from the tracked plain load are
                // reported and end it.
                if (!intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
    /**
     * Receives replies from the updater service, which records downloads handed over by
     * setDownloadedInCache. The tracking rules match those of the downloader receiver, but the key
     * arrives in the KEY extra and no map status is changed here.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alderix.mus2b.devapp.extra.KEY");
                // Replies without a key are dropped before any other step.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.alderix.mus2b.devapp.extra.PATH");
                if (intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", false)) {
                    PendingIntent pIntent = intent.getParcelableExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT");
                    if (pIntent != null) {
                        try {
                            pIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // The decrement happens only when this service queued the key itself, which keeps
                // activeDownloads paired with startDownloadForeground.
                if (AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (--AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.flushIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // An untracked key still produces a DOWNLOADED broadcast, only without
                    // touching the counter.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alderix.mus2b.devapp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Cancellation from the updater is not broadcast; it only releases the tracking of
                // a pending key.
                if (AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (--AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.flushIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alderix.mus2b.devapp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Errors from the updater are not broadcast either; a tracked key is released as
                // for a cancel.
                if (AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (--AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.flushIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Sets up the state that exists before onCreate: an empty current file name, a delete listener
     * that reports results as DELETED or ERROR broadcasts, a first map of default capacity and the
     * status listener. The status listener is attached to the map only in onCreate, once
     * localBroadcastManager exists.
     */
    public AudioCacheService() {
        this.currentFileName = "";
        this.pendingLoadName = "";
        this.deleteListener = new AudioCacheMap.DeleteListener(){
            @Override
            public final void onFileDeleted(String key, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    // The error text comes from the unable_to_delete_file string resource with the
                    // path filled in.
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteListener);
        this.cacheStatusListener = new AudioCacheControl.StatusListener(){
            @Override
            public final void onStatusChanged(String key, CacheItem.DownloadState state) {
                // Every status change counts as an unsaved change, which is what makes
                // hasUnsavedChanges and flushIfChanged start a save.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.STATUS_CHANGE");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The state travels as its enum name in the STATUS extra, with the key in FILE.
                broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.STATUS", state.name());
                broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILE", key);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, state);
                }
            }
        };
    }

    /**
     * Creates the broadcast manager, the notification manager and the notification channel, makes
     * sure a usable map is current, and registers the four receivers. Each registration sits
     * behind a null check, so a receiver already in place is not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one has low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A null map or EMPTY_MAP is replaced by a fresh map of default capacity before the status
        // listener is attached.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteListener);
        }
        this.cacheMap.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            // The filter lists all five downloader actions; FileDownloaderReceiver has a branch
            // for each.
            IntentFilter intentFilter = new IntentFilter("com.alderix.mus2b.devapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alderix.mus2b.devapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.alderix.mus2b.devapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.alderix.mus2b.devapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.alderix.mus2b.devapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // The save name is reset together with the receiver's registration, so no save
                // counts as running when the receiver starts listening.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise, no load counts as running when the loader receiver is registered.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.alderix.mus2b.devapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is assumed to be non-null with an action; a restart with a null intent would
        // throw here.
        String action = intent.getAction();
        // START only brings the service up; every path returns START_NOT_STICKY, so the system
        // does not recreate the service with a null intent after killing it.
        if (action.equals("com.alderix.mus2b.devapp.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.alderix.mus2b.devapp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
            // A missing or empty name falls back to the current file; if both are empty, startSave
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is past
            // lastSaveTime. Example: both at 5000 means no save.
            if (!intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.alderix.mus2b.devapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            this.startLoad(fileName);
        } else if (!action.equals("com.alderix.mus2b.devapp.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.alderix.mus2b.devapp.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT");
                // The download request is passed on with its overwrite and autoplay settings and
                // the optional PendingIntent.
                this.enqueueDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.alderix.mus2b.devapp.AudioCache.action.DELETE")) {
                this.deleteCache(intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call is paired with exactly one decrement in the end handlers, provided the key is
     * tracked by then; enqueueDownload adds the key right after starting the downloader.
     */
    private void startDownloadForeground(Notification notification) {
        ++this.activeDownloads;
        // Repeated calls use the same notification id, so the foreground notification is replaced
        // rather than multiplied.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under the current file name only when it changed since the last
     * completed save. It runs when the last download ends and in onDestroy.
     */
    private void flushIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from the current file name, as
     * in setCurrentFile's save before a switch.
     */
    private void saveCache(String fileName) {
        this.startSave(fileName, this.cacheMap);
    }

    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // Requires a non-empty name, a map and no running save for the same name. Example: a save
        // for "a" is running; a second request for "a" is ignored, while a request for "b" starts
        // and replaces savingFileName, so later replies for "a" are ignored.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name, so the map is registered first and can be
            // found under that name.
            AudioCacheService.registerMap(fileName, cacheMap);
            intent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on API 26 and later and as a plain
            // service below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(String fileName) {
        // Only one load name is tracked, and a request for the file already loading is dropped.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(intent);
            // Starting the queued load clears the queue entry.
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Binds a file name to a map in the shared registry; a null map removes the name and an empty
     * name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getMap(String fileName) {
        // Returns null for an empty name, before the registry exists, or when nothing is
        // registered under the name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Not-found marks are saved under the key "notfound_" plus the file name. Nothing
     * clears them.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Marks live in the private preferences file "AudioCacheService", and apply() writes
            // them in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the mark written by markNotFound; absent marks read as false. A null name throws at
     * the length check.
     */
    private boolean isFileNotFound(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            SharedPreferences sp = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                fileNotFound = sp.getBoolean("notfound_" + fileName, false);
            }
            return fileNotFound;
        }
        return false;
    }

    /**
     * Asks the loader to read another cache file in the MERGE_AND_DELETE mode that
     * AudioCacheLoaderReceiver folds into the current map. Files marked not found and the current
     * file are skipped, and loadingFileName stays untouched, so replies are told apart only by the
     * flag.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0 && !this.isFileNotFound(fileName) && !fileName.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
            intent.putExtra("com.alderix.mus2b.devapp.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    // Hands a download that finished for another cache file over to the updater service.
    private void setDownloadedInCache(String cacheFileName, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty, or nothing is sent.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.alderix.mus2b.devapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // The source extras, such as the autoplay ones, are copied first so that the three
                // puts below take precedence over any of the same name.
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.alderix.mus2b.devapp.extra.KEY", key);
            intent.putExtra("com.alderix.mus2b.devapp.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName current. A registered map is reused after the listeners are attached again,
     * with the current entries merged in when mergeCurrent is set. Without one, an empty map is
     * registered and a load is requested, and mergeCurrent has no effect. currentFileName changes
     * last, after the map is in place.
     */
    private void switchToFile(String fileName, boolean mergeCurrent) {
        AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteListener);
            this.cacheMap.statusListener = this.cacheStatusListener;
            AudioCacheService.registerMap(fileName, this.cacheMap);
            this.startLoad(fileName);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.cacheStatusListener;
            if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * Switches to another cache file. The same name is a no-op. When no file was set yet, the
     * entries gathered so far are merged into the new file's map. Otherwise the old map is
     * registered and saved under the old name first, and the switch is made without merging. A
     * null name throws.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchToFile(fileName, true);
                    return;
                }
                // Registering before saving keeps the old map reachable under its name after
                // cacheMap moves on.
                AudioCacheService.registerMap(this.currentFileName, this.cacheMap);
                this.saveCache(this.currentFileName);
            }
            this.switchToFile(fileName, false);
        }
    }

    /**
     * A strict comparison: equal times count as saved, and both start at 0, so a new service has
     * nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Safe for a null key and for the null set that stands for no pending downloads.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Plain download with no overwrite and no autoplay; the result has the meaning described for
     * enqueueDownload.
     */
    public final boolean download(String key) {
        return this.enqueueDownload(key, false, false, null);
    }

    /**
     * The channel id matches the channel made in onCreate. The notification is ongoing, alerts
     * only once, shows no time and uses the system download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started; returns false when there is no map, the key is empty or no connection
     * is reported. Example: a cached key whose file exists gives READY and ALREADY_IN_CACHE unless
     * overwrite is set, in which case a new download starts.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (this.isPendingDownload(key)) {
            return true;
        }
        if (this.cacheMap != null && key != null && key.length() > 0) {
            String path;
            // path is assigned only when the first two checks pass, so it is read only in the
            // branch that uses it.
            if (!overwrite && this.cacheMap.containsItem(key) && new File(path = this.cacheMap.getFilePath(key)).exists()) {
                this.cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                this.broadcastAlreadyInCache(key, path);
                return true;
            }
            if (ConnectionChecker.isAvailable()) {
                // Only a download that starts raises the counter its end lowers again.
                this.startDownloadForeground(this.getNotificationBuilder().setContentText("").build());
                this.cacheMap.setStatus(key, CacheItem.DownloadState.QUEUED);
                // The cache directory is created before the target name is chosen, so the path
                // handed to the downloader lies in an existing directory.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // A fresh file name is set for the key, and getFilePath below then returns the
                // path built from it.
                this.cacheMap.setFileName(key, this.cacheMap.createFileName(key));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", key);
                intent.putExtra("com.alderix.mus2b.devapp.extra.TO_PATH", this.cacheMap.getFilePath(key));
                intent.putExtra("com.alderix.mus2b.devapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", autoplay);
                // The current cache file name goes with the request, so replies can be matched to
                // it or handed to the updater after a switch.
                intent.putExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.alderix.mus2b.devapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // skips the in-cache shortcut above.
                intent.putExtra("com.alderix.mus2b.devapp.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for an audio download.
                ArrayList<String> forbiddenMimes = new ArrayList<String>();
                forbiddenMimes.add("text/html");
                intent.putStringArrayListExtra("com.alderix.mus2b.devapp.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimes);
                this.startService(intent);
                // Tracking starts after the downloader is started, so the later end event finds
                // the key pending.
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel only for keys that are QUEUED or DOWNLOADING; the result comes back as the
     * downloader's CANCELLED broadcast, which updates status and tracking.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.DownloadState status = this.cacheMap.getStatus(key);
            if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
                Intent intent = new Intent("com.alderix.mus2b.devapp.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", key);
                intent.putExtra("com.alderix.mus2b.devapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Needs a map, a non-empty key, a reported connection and an existing item. It returns true
     * once those hold, even when the path is empty or the delete later fails, because the file is
     * deleted in the background and the outcome is broadcast. A file already gone is only unpinned
     * and set READY, with no broadcast.
     */
    public final boolean deleteCache(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0 && ConnectionChecker.isAvailable() && this.cacheMap.containsItem(key)) {
            final String oldFileName = this.cacheMap.getFilePath(key);
            if (oldFileName != null && oldFileName.length() > 0) {
                File oldFile = new File(oldFileName);
                if (oldFile.exists()) {
                    // The map is captured so the callback updates the map that held the file even
                    // if the current file changes before the delete ends.
                    final AudioCacheMap cacheMap = this.cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                                AudioCacheService.this.broadcastDeleted(key, oldFileName);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{oldFileName}));
                            }
                        }
                    });
                    task.execute(oldFileName);
                } else {
                    this.cacheMap.setPinned(key, false);
                    this.cacheMap.setStatus(key, CacheItem.DownloadState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This delegate and the ones after it pass through to the current map and return an empty or
     * false result once onDestroy has cleared it.
     */
    public final String getCacheDirPath() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        // A null map yields CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean containsItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.containsItem(key);
        }
        return false;
    }

    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int value) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.DownloadState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.DownloadState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getTempPath(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so the flush below still starts a save but its reply is
     * not heard here. Listeners are detached because the map can stay in the static registry after
     * the service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.flushIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sent after a finished download, with the key and the file path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a requested key is already cached with its file on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a load or merge finished for the named file.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the saver and loader receivers for a cancelled save or load.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a cached file was deleted, with the key and the old path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error that carries a message in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
}
