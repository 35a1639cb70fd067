/*
 * Tests AudioCacheService against a local HTTP server. The server sends 100000 patterned bytes, a
 * 404 for missing.mp3 and an HTML content type for .html paths, and its slow.mp3 stalls until the
 * test releases it. setUp starts that server, creates the service through Robolectric, takes its
 * instance from the binder and registers a recorder for the cache, downloader and loader
 * broadcasts. Each test calls the service directly or through start(), then uses await() to wait
 * for a broadcast. While waiting, runUntil() starts any service the app launched, idles the main
 * looper and sleeps, since Robolectric does none of this by itself.
 */
package com.alderix.mus2b.devapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that tests join with a suffix such as "DOWNLOAD" or "TO_PATH" to build action,
     * broadcast and extra names.
     */
    private static final String ACTION = "com.alderix.mus2b.devapp.AudioCache.action.";
    private static final String CACHE = "com.alderix.mus2b.devapp.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.alderix.mus2b.devapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.alderix.mus2b.devapp.extra.";
    /**
     * The body every successful request returns; setUp fills it, and the downloaded file must
     * match it byte for byte.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so runUntil reuses one controller per service, and tearDown
     * destroys every controller, including those runUntil built.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * await() removes the intent it matches, so a second await for the same action needs a second
     * broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow.mp3 handler after its first 1000 bytes; the cancel test or tearDown releases
     * it, so a handler thread never waits out its 20 seconds.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service's receiver came first, so its notification for this progress is out.
            if (intent.getAction().equals(DOWNLOADER + "PROGRESS")) {
                // Only this notification id is read; its text, progress and max are joined as, for
                // example, "a.mp3 100000/100000".
                Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                shownProgress = notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
            received.add(intent);
        }
    };
    /**
     * The last progress notification as the recorder saw it, checked after a finished download.
     */
    private String shownProgress;
    private HttpServer server;
    private String url;
    private AudioCacheService service;
    /**
     * Shared by start() and runUntil(), so every start command gets a new, increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            // The cast keeps the low 8 bits, so the bytes repeat 0..255 (in signed form) across
            // the whole body.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a stalled slow.mp3 does not hold up downloads of other tracks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // page.html gets text/html, which the error test expects to find in the ERROR message;
            // every other path is served as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The slow track stalls after its first bytes until the test lets it go on.
                if (path.equals("/slow.mp3")) {
                    body.write(AUDIO, 0, 1000);
                    body.flush();
                    // Waits at most 20 seconds, then continues writing either way.
                    slowBody.await(20, TimeUnit.SECONDS);
                }
                body.write(AUDIO);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        // Base URL with a trailing slash; tests append a track name such as "a.mp3".
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // onBind returns a ServiceBinder, so the cast is unchecked; tests then call the service's
        // methods directly on the instance it gives.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        service = binder.getService();
        IntentFilter filter = new IntentFilter();
        // The service's own broadcasts; an await for any action not added to this filter would
        // time out.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "CANCELLED");
        filter.addAction("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.LOADED");
        // An intent filter matches only if it holds every category the intent carries, so the
        // default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releases a stalled handler before the server stops.
        slowBody.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Does the part of Android that Robolectric leaves out: runs each service the app starts (one
     * instance per service, as Android keeps a started one running), idles the main looper, and
     * gives the services' threads time, until the condition holds.
     */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // Ten-second limit for the whole wait, checked before each round.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Consumes the oldest intent queued by startService; handling one per round keeps the
            // starts in order.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                String name = next.getComponent().getClassName();
                ServiceController<?> controller = services.get(name);
                if (controller == null) {
                    // A service not yet running is built with the intent that started it and
                    // created once; later intents go to the same instance.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    services.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            } else {
                // Idling runs work posted to the main looper, such as local broadcast delivery.
                // The sleep then gives the service's worker threads and the HTTP server time to
                // move on.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    private Intent await(String action) throws Exception {
        // A one-element array, because the lambda can only capture an effectively final variable.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    // Returning right after the removal stops the loop before its iterator is used
                    // on the changed list.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void start(String action, String extra, String value) {
        // An explicit intent for AudioCacheService with no data URI. onStartCommand is called
        // directly, so the command runs now instead of going through the started-service queue.
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        service.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, ++startId);
    }

    @Test
    public void aDownloadIsCachedOnceAndNeedsAConnection() throws Exception {
        start("DOWNLOAD", "FROM_URI", url + "a.mp3");
        Intent downloaded = await(CACHE + "DOWNLOADED");
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(url + "a.mp3"));
        assertTrue(service.isDownloaded(url + "a.mp3"));
        // The last progress seen reached the full 100000 bytes.
        assertEquals(file.getName() + " 100000/100000", shownProgress);

        // The same URL again is answered from the cache with the same path, instead of being
        // downloaded a second time.
        start("DOWNLOAD", "FROM_URI", url + "a.mp3");
        assertEquals(file.getPath(), await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isDownloaded(url + "a.mp3"));

        // With no active network, download() returns false, starts no service and adds no item.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "b.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.containsItem(url + "b.mp3"));
        // Neither the cached key nor the offline one left a download notification up.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelledAndFailedDownloadsLeaveNoFile() throws Exception {
        assertTrue(service.download(url + "slow.mp3"));
        String path = service.getFilePath(url + "slow.mp3");
        // Cancelling is only tested once the transfer is under way; slow.mp3 keeps it in
        // DOWNLOADING.
        runUntil(() -> service.getItem(url + "slow.mp3").status == CacheItem.DownloadState.DOWNLOADING);
        service.cancelDownload(url + "slow.mp3");
        // Lets the cancel command the service started be handled before the stalled body resumes,
        // so the downloader sees the cancel while reading.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        slowBody.countDown();
        await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.DownloadState.CANCELLED, service.getItem(url + "slow.mp3").status);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its ".part" file is left behind.
        assertFalse(new File(path + ".part").exists());

        // Two kinds of failure: a 404 status, and a response whose content type is not audio; the
        // ERROR message names the cause.
        for (String track : new String[] {"missing.mp3", "page.html"}) {
            assertTrue(service.download(url + track));
            String message = await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(track.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.DownloadState.ERROR, service.getItem(url + track).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getFilePath(url + track)).exists());
        }
    }

    @Test
    public void aDeleteRemovesTheFile() throws Exception {
        service.download(url + "a.mp3");
        File file = new File(await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        start("DELETE", "FROM_URI", url + "a.mp3");
        assertEquals(file.getPath(), await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url + "a.mp3"));

        // A delete that ends after the service is gone still completes.
        service.download(url + "b.mp3");
        file = new File(await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The second delete is started, then the service is destroyed before its DELETED broadcast
        // arrives.
        start("DELETE", "FROM_URI", url + "b.mp3");
        // Removed from the map as well, so runUntil would build a new instance if another start
        // came in.
        services.remove(AudioCacheService.class.getName()).destroy();
        assertEquals(file.getPath(), await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        service.setCurrentFile("saved.cache");
        service.download(url + "a.mp3");
        await(CACHE + "DOWNLOADED");
        start("SAVE_CACHE", "FILENAME", "saved.cache");
        await(CACHE + "SAVED");
        services.remove(AudioCacheService.class.getName()).destroy();
        // Called with null for the saved file's name before the new service is built, so the item
        // checked below has to arrive through LOAD_CACHE.
        AudioCacheService.registerMap("saved.cache", null);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // Taken from the controller, not the binder, for this second instance.
        service = controller.get();
        start("LOAD_CACHE", "FILENAME", "saved.cache");
        // The loader's broadcast comes first; the service's own LOADED then names the file.
        await("com.alderix.mus2b.devapp.AudioCacheLoader.broadcast.LOADED");
        assertEquals("saved.cache", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        service.setCurrentFile("saved.cache");
        assertTrue(service.isDownloaded(url + "a.mp3"));
    }

    @Test
    public void switchedFilesKeepTheirItemsAndMergeBack() throws Exception {
        service.setCurrentFile("first.cache");
        service.download(url + "a.mp3");
        await(CACHE + "DOWNLOADED");
        service.setCurrentFile("second.cache");
        // Switching files makes the service broadcast SAVED, and the item stays out of the second
        // file.
        await(CACHE + "SAVED");
        assertFalse(service.isDownloaded(url + "a.mp3"));

        service.loadAndMerge("first.cache");
        assertEquals("first.cache", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(url + "a.mp3"));
        // After the merge the first file is gone from disk, so a second loadAndMerge of it starts
        // no service.
        runUntil(() -> !app.getFileStreamPath("first.cache").exists());
        service.loadAndMerge("first.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileLandsInThatFile() throws Exception {
        service.setCurrentFile("one.cache");
        service.download(url + "a.mp3");
        // The switch happens before DOWNLOADED arrives; the finished item must land in one.cache,
        // not in the current two.cache.
        service.setCurrentFile("two.cache");
        await(CACHE + "DOWNLOADED");
        assertFalse(service.isDownloaded(url + "a.mp3"));

        // Called with null for "one.cache" before switching back; the item must then be present
        // after the LOADED broadcast.
        AudioCacheService.registerMap("one.cache", null);
        service.setCurrentFile("one.cache");
        await(CACHE + "LOADED");
        assertTrue(service.isDownloaded(url + "a.mp3"));
    }
}
