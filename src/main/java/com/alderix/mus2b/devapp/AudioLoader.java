/*
 * Picks the source a track plays from, on a single background thread, and reports the result on
 * the main thread. Each load call queues one task. Because the executor has one thread, requests
 * are resolved in the order they came. succeed and fail post the answer through a handler on the
 * main looper.
 */
package com.alderix.mus2b.devapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds what a track plays from, off the main thread: its cached file when it is downloaded, else
 * its URL when the device is online. The listener is answered on the main thread.
 */
final class AudioLoader {

    interface AudioLoadListener {
        void onLoaded(AudioResult result);

        void onLoadFailed(String message, int code);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    AudioLoader(Context context) {
        this.context = context;
    }

    void load(final AudioItem item, final AudioCacheControl cache, final AudioLoadListener listener) {
        this.executor.execute(() -> {
            // The checks run in this order: an empty path fails at once, and a downloaded key
            // plays its cached file even offline. The network is checked only after that.
            if (item.path == null || item.path.length() == 0) {
                fail(listener, R.string.nothing_to_play, -3);
            } else if (cache != null && cache.isDownloaded(item.path)) {
                // The cache is asked for the file path of the same key it just reported as
                // downloaded.
                succeed(listener, new AudioResult(cache.getFilePath(item.path)));
            } else if (ConnectionChecker.isAvailable()) {
                succeed(listener, new AudioResult(item.path));
            } else {
                fail(listener, R.string.offline_not_downloaded, -1);
            }
        });
    }

    private void succeed(final AudioLoadListener listener, final AudioResult result) {
        this.handler.post(() -> listener.onLoaded(result));
    }

    private void fail(final AudioLoadListener listener, int messageId, final int code) {
        // The message text is resolved on the worker thread, so the posted runnable only passes on
        // strings.
        final String message = this.context.getString(messageId);
        this.handler.post(() -> listener.onLoadFailed(message, code));
    }
}
