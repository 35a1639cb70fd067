package com.alderix.mus2b.devapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out for the app, and no more: runs each service
 * the app starts and connects the cache service it binds, stands in for the device's media player
 * and tag reader, and serves the playlist's audio on the loopback port its URLs name.
 */
final class AppHarness implements AutoCloseable {
    /**
     * Fixed because the playlist's URLs name this port. A second harness open at the same time
     * fails to bind it.
     */
    static final int PORT = 8765;

    /** The tags (artist, album, year, genre) in the audio files served, by file name; a file
     *  without tags cannot be read. */
    static final Map<String, String[]> TAGS = Map.of(
            "sunrise.mp3", new String[] {"Early Birds", "Mornings", "2019", "Ambient"},
            "midday.mp3", new String[] {"The Noon Band", "Daylight", "2021", "Pop"});
    /**
     * nightfall.mp3 has no entry in TAGS, so reading its tags always fails.
     */
    static final String[] FILES = {"sunrise.mp3", "midday.mp3", "nightfall.mp3"};

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService audioCache;
    private final HttpServer server;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<? extends Service>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AppHarness() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // A track is sent in parts, slowly enough for the download's progress to show.
        this.server.createContext("/audio/", exchange -> {
            // 16 parts of 16 KiB give 16 * 16384 = 262144 bytes, declared up front as the length.
            // With a 50 ms pause per part, a track takes about 800 ms.
            final byte[] part = new byte[16 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 16 * part.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 16; i++) {
                    out.write(part);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server's thread can see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        this.server.start();
        // Every source reports a length of 180000 ms (three minutes) and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Android creates a service that is bound with BIND_AUTO_CREATE and connects its binder.
        this.audioCache = (AudioCacheService) service(new Intent(this.app, AudioCacheService.class));
        // Without this, the activity's bindService would never reach onServiceConnected.
        shadowOf(this.app).setComponentNameAndServiceForBindService(
                new ComponentName(this.app, AudioCacheService.class), this.audioCache.onBind(new Intent()));
    }

    ActivityController<AudioplayerActivity> open() {
        // setup() runs the activity through create, start and resume, so it is visible and has
        // bound the cache service.
        return Robolectric.buildActivity(AudioplayerActivity.class).setup();
    }

    /** Lets the app run until the condition holds. */
    void await(BooleanSupplier condition) {
        // Gives up after 15 s. Each round advances the main looper by 100 ms and sleeps 20 ms of
        // real time, so the download threads can progress.
        final long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Runs here so that a service started during the idle is handled in the same round.
            runStartedServices();
            // Repeated every round, so a file's tags are in place as soon as its download
            // finishes.
            readTags();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A long press on a track, and the choice of an item in its menu. */
    static MenuItem menuItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // No view is given, so only the position is available; it also serves as the row
                // id.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private Service service(Intent intent) {
        try {
            final Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // One instance per service class, created on first need and kept afterwards, as
            // Android keeps a running service.
            return this.services.computeIfAbsent(type, t -> Robolectric.buildService(t, intent).create()).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            // Robolectric lists the screen's bindService among the started services.
            if (intent.filterEquals(new Intent(this.app, AudioCacheService.class))) {
                continue;
            }
            final Service service = service(intent);
            // Start ids count up across all services, as on Android. The last id per service
            // decides whether a stopSelf ends it.
            this.lastStartIds.put(service.getClass(), ++this.startId);
            service.onStartCommand(intent, 0, this.startId);
        }
        // A service that stopped itself after its last start is destroyed, unless it is bound.
        this.services.entrySet().removeIf(entry -> {
            final ShadowService shadow = shadowOf(entry.getValue().get());
            final int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            // A stop id of 0 destroys the service whatever its last start was. Any other id
            // destroys it only if it matches the last start, so stopSelf(2) after start 3 leaves
            // it running. AudioCacheService is always kept because the activity binds it.
            if (entry.getKey() == AudioCacheService.class || !shadow.isStoppedBySelf()
                    || (stopId != 0 && stopId != this.lastStartIds.get(entry.getKey()))) {
                return false;
            }
            entry.getValue().destroy();
            return true;
        });
    }

    /** The device reads the tags of a downloaded track from its file. */
    private void readTags() {
        for (String name : FILES) {
            // localhost must reach the loopback address the server is bound to.
            final String url = "http://localhost:" + PORT + "/audio/" + name;
            if (this.audioCache.isDownloaded(url)) {
                final DataSource file = DataSource.toDataSource(this.audioCache.getFilePath(url));
                final String[] tags = TAGS.get(name);
                if (tags == null) {
                    // A file without tags makes the retriever throw, as an unreadable file would
                    // on a device.
                    ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("no tags"));
                } else {
                    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[0]);
                    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[1]);
                    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[2]);
                    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, tags[3]);
                }
            }
        }
    }

    @Override
    public void close() {
        // Destroys every service still held, the bound cache service included, then stops the
        // server without waiting.
        this.services.values().forEach(ServiceController::destroy);
        this.server.stop(0);
    }
}
