/*
 * Runs file downloads requested by start intents. A plain start queues a Download on a cached
 * thread pool, keyed by FROM_URI; a CANCEL intent flags the matching Download. Each Download
 * writes to a temp file beside TO_PATH and renames it into place on success. It sends DOWNLOADING,
 * then PROGRESS, then DOWNLOADED, ERROR or CANCELLED as local broadcasts that echo the request's
 * extras. The downloads map and lastStartId are shared between the start thread and the workers
 * under the service's lock, and finish stops the service once no download remains.
 */
package com.alderix.mus2b.devapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, each download on a thread of its own, and tells of
 * it in FileDownloader broadcasts. Not an IntentService: a CANCEL must reach a running download,
 * which stops at its next read.
 */
public class FileDownloader extends Service {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A cached pool gives each accepted download a thread at once, so none waits behind another.
     */
    private ExecutorService executor;
    // The running downloads by FROM_URI; guarded by this service.
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Updated on every command, CANCEL included, under the service's lock.
     */
    private int lastStartId;

    private class Download implements Runnable {
        private final Intent request;
        /**
         * Set by a CANCEL on the start thread and polled by the worker thread, hence volatile.
         */
        private volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            File file = new File(this.request.getStringExtra("com.alderix.mus2b.devapp.extra.TO_PATH"));
            // A partial download never sits at the final path, only at TO_PATH plus the cache's
            // temp suffix.
            File tempFile = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
            String errorMessage = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)new URL(this.request.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI")).openConnection();
                // A CANCEL that arrives before this point skips the transfer entirely.
                if (!this.cancelled) {
                    errorMessage = this.transfer(connection, file, tempFile);
                }
            } catch (IOException e) {
                // Any IOException, whether from opening the connection or from the transfer,
                // becomes the error message.
                errorMessage = e.toString();
            } finally {
                // Runs on success, error and cancel alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A cancel wins over an error: a cancelled download reports CANCELLED even if its read
            // failed, and its partial temp file is removed.
            if (this.cancelled) {
                tempFile.delete();
                FileDownloader.this.broadcast(this.request, "com.alderix.mus2b.devapp.FileDownloader.broadcast.CANCELLED");
            } else if (errorMessage != null) {
                // Only the temp file is deleted, so a file already at TO_PATH is left as it was.
                tempFile.delete();
                Intent broadcastIntent = FileDownloader.this.createBroadcast(this.request, "com.alderix.mus2b.devapp.FileDownloader.broadcast.ERROR");
                broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.ERROR_MESSAGE", errorMessage);
                FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                FileDownloader.this.broadcast(this.request, "com.alderix.mus2b.devapp.FileDownloader.broadcast.DOWNLOADED");
            }
            // finish runs after the outcome broadcast, so the service can stop only once listeners
            // have been told.
            FileDownloader.this.finish(this);
        }

        /**
         * Returns the error message, or null when the file is in place (or the download was
         * cancelled).
         */
        private String transfer(HttpURLConnection connection, File file, File tempFile) throws IOException {
            String accept = this.request.getStringExtra("com.alderix.mus2b.devapp.extra.ACCEPT_HEADER");
            // The Accept header is optional, and it must be set before getResponseCode sends the
            // request.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any non-2xx status fails; for example, 404 gives 404/100 = 4 and the message "HTTP
            // 404 " followed by the server's reason phrase.
            if (responseCode / 100 != 2) {
                return "HTTP " + responseCode + " " + connection.getResponseMessage();
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = this.request.getStringArrayListExtra("com.alderix.mus2b.devapp.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg", which is matched case-insensitively against the list.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return "Unacceptable content type " + contentType;
                    }
                }
            }
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected
            // response goes straight to ERROR.
            FileDownloader.this.broadcast(this.request, "com.alderix.mus2b.devapp.FileDownloader.broadcast.DOWNLOADING");
            // This is -1 when the server sends no length, and broadcastProgress then leaves
            // TOTAL_BYTES out.
            long totalBytes = connection.getContentLengthLong();
            long byteCount = 0;
            // Because this starts at 0, the first chunk read always sends a progress broadcast.
            long progressTime = 0;
            InputStream in = connection.getInputStream();
            // Opening the temp file truncates anything left from an earlier attempt.
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[16384];
                int length;
                // The flag is checked before each read, so a cancel takes effect within one 16 KiB
                // buffer; a read already blocked on the network still waits.
                while (!this.cancelled && (length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    byteCount += length;
                    // At most two progress broadcasts a second, each redraws the notification.
                    long now = System.currentTimeMillis();
                    if (now - progressTime >= 500) {
                        progressTime = now;
                        this.broadcastProgress(byteCount, totalBytes);
                    }
                }
            } finally {
                // Both streams are closed whether the loop ends normally, is cancelled or throws.
                out.close();
                in.close();
            }
            if (this.cancelled) {
                // Returning null here is not success: run checks cancelled first and reports
                // CANCELLED.
                return null;
            }
            // A last broadcast carries the exact final count, which the 500 ms throttle may have
            // skipped.
            this.broadcastProgress(byteCount, totalBytes);
            // renameTo reports failure by returning false rather than throwing, so it becomes an
            // error message here.
            if (!tempFile.renameTo(file)) {
                return "Unable to move " + tempFile.getPath();
            }
            return null;
        }

        private void broadcastProgress(long byteCount, long totalBytes) {
            Intent broadcastIntent = FileDownloader.this.createBroadcast(this.request, "com.alderix.mus2b.devapp.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.PROGRESS_BYTES", byteCount);
            // Left out when the server does not tell the length.
            if (totalBytes >= 0) {
                broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.TOTAL_BYTES", totalBytes);
            }
            FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.executor = Executors.newCachedThreadPool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FROM_URI keys both new downloads and cancels.
        String fromUri = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
        synchronized (this) {
            this.lastStartId = startId;
            if ("com.alderix.mus2b.devapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = this.downloads.get(fromUri);
                // A cancel for a URI with no running download stops the service only when nothing
                // else is running.
                if (download != null) {
                    download.cancelled = true;
                } else if (this.downloads.isEmpty()) {
                    this.stopSelf(startId);
                }
            } else {
                Download download = new Download(intent);
                // A second start for the same URI replaces the map entry while the older Download
                // keeps running; finish removes only the entry a Download still owns.
                this.downloads.put(fromUri, download);
                this.executor.execute(download);
            }
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Stops the service after its last download, unless a start came meanwhile: stopSelf with an
     * older start id does nothing.
     */
    private synchronized void finish(Download download) {
        String fromUri = download.request.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
        // The identity check keeps a replaced Download from removing its successor's entry.
        if (this.downloads.get(fromUri) == download) {
            this.downloads.remove(fromUri);
        }
        if (this.downloads.isEmpty()) {
            this.stopSelf(this.lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets running downloads go on rather than interrupting them.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Intent createBroadcast(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        // A receiver's filter must list the DEFAULT category for these broadcasts to match it.
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Each broadcast echoes the request's routing extras so a receiver can tell which download
        // it concerns; AUTOPLAY defaults to false.
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.FROM_URI", request.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI"));
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.TO_PATH", request.getStringExtra("com.alderix.mus2b.devapp.extra.TO_PATH"));
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.alderix.mus2b.devapp.extra.AUDIO_CACHE_FILENAME"));
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", request.getBooleanExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT");
        // The autoplay intent is copied only when the request carried one.
        if (autoplayIntent != null) {
            broadcastIntent.putExtra("com.alderix.mus2b.devapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return broadcastIntent;
    }

    private void broadcast(Intent request, String action) {
        this.localBroadcastManager.sendBroadcast(this.createBroadcast(request, action));
    }
}
