/*
 * Runs PlaylistManager's jobs synchronously under Robolectric and checks what they announce. Each
 * test builds an intent, and handle calls onHandleIntent on the test thread and idles the main
 * looper so LocalBroadcastManager delivers. answers then turns the collected broadcasts into short
 * strings. The current playlist is static state shared with the service, and after expanding or
 * loading with AudioService, so listen resets it before each test.
 */
package com.alderix.mus2b.devapp;

import static com.alderix.mus2b.devapp.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILENAME = "playlist.json";
    // The names PlaylistManager keeps to itself, as the intents and broadcasts carry them.
    private static final String ACTION_LOAD = PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ex14x.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ex14x.mus2b.devapp.PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * The filter takes every broadcast the tests read and lists CATEGORY_DEFAULT, because an
     * intent matches only if each of its categories is in the filter.
     */
    @Before
    public void listen() {
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(BROADCAST_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this.receiver, filter);
    }

    /**
     * LocalBroadcastManager.getInstance returns a shared singleton, so the receiver is removed to
     * keep it from outliving the test.
     */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this.receiver);
    }

    /** Creates the service and has it handle the intent, then lets LocalBroadcastManager deliver. */
    private PlaylistManager start(Intent intent) {
        // The service is only created, not started, so no worker thread runs the intent; handle
        // runs it on the test thread instead.
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().get();
        handle(service, intent);
        return service;
    }

    private void handle(PlaylistManager service, Intent intent) {
        // Cleared first so answers reports only this job's broadcasts.
        this.broadcasts.clear();
        service.onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main looper, so idling
        // it runs the receiver before the test reads answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, PlaylistManager.class);
    }

    /**
     * Names the four string-array resources the expanded tracks come from and asks for a save to
     * the file afterwards, which is why an expand answers PLAYLIST_EXPANDED then PLAYLIST_SAVED.
     */
    private Intent expandIntent(String filename) {
        return intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent loadIntent(String filename, long maxAgeMillisecs) {
        return intent(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    }

    private Playlist unexpanded() {
        Playlist playlist = new Playlist(app.getString(R.string.playlist_id),
                app.getString(R.string.playlist_title));
        playlist.description = "Three tracks";
        playlist.author = "Alderix";
        playlist.imageUrl = "http://localhost:8765/cover.png";
        return playlist;
    }

    /** The broadcasts since the last job, as "action-suffix status". */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA_STATUS);
            // Keeps the text after the last dot of the action, then the status extra if there is
            // one: PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED
            // NOT_FOUND", a broadcast without status just its suffix.
            answers.add(action.substring(action.lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
        return answers;
    }

    private static List<String> describe(Playlist playlist) {
        // Six header fields, then one line per track, so playlists compare by content; a null
        // field stays a null entry and prints as "null" inside a track line.
        List<String> lines = new ArrayList<>(Arrays.asList(playlist.id, playlist.title,
                playlist.description, playlist.link, playlist.author, playlist.imageUrl));
        for (AudioItem track : playlist.tracks) {
            lines.add(track.title + " | " + track.path + " | " + track.description + " | " + track.type);
        }
        return lines;
    }

    @Test
    public void expandSavesThePlaylistAndLoadBringsItBack() {
        Playlist playlist = unexpanded();
        PlaylistManager.setCurrentPlaylist(playlist);

        start(expandIntent(FILENAME));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The original's lines after expanding, plus the first three entries of each array below.
        // The assertion thus needs the expanded playlist to be the original's header and tracks
        // followed by exactly these three tracks.
        List<String> expected = describe(playlist);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        for (int i = 0; i < 3; i++) {
            expected.add(titles[i] + " | " + files[i] + " | " + descriptions[i] + " | " + types[i]);
        }
        assertEquals(expected, describe(expanded));
        // Expanding must also hand that same playlist object to AudioService.
        assertSame(expanded, AudioService.getPlaylist());

        // Cleared so the load has to build a new playlist from the saved file, which assertNotSame
        // below checks.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, FILENAME));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expected, describe(loaded));
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void loadOfAMissingUnreadableOrStaleFileIsNotLoaded() throws Exception {
        start(loadIntent("missing.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), answers());

        // Written to the app's private files, where the load below finds it; the bytes are not a
        // playlist, so the answer is ERROR_LOADING rather than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(loadIntent("broken.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), answers());

        PlaylistManager.setCurrentPlaylist(unexpanded());
        start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILENAME));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), answers());
        start(loadIntent(FILENAME, 60000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers());
        // The file is at least 20 ms old at the next load, past its 10 ms limit, so it is STALE;
        // the 60000 ms limit just before left it fresh.
        Thread.sleep(20);
        start(loadIntent(FILENAME, 10));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), answers());
    }

    @Test
    public void jobsWithoutAPlaylistOrFileNameAnswerErrors() {
        // listen cleared the current playlist, so expand and save have nothing to work on; an
        // empty file name makes even a load answer the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        start(expandIntent(FILENAME));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), answers());

        start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILENAME));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), answers());

        start(loadIntent("", 0));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), answers());
    }

    @Test
    public void cancelStopsLaterJobsOfTheService() {
        Playlist playlist = unexpanded();
        PlaylistManager.setCurrentPlaylist(playlist);
        Intent cancel = intent(ACTION_CANCEL);
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class, cancel)
                .create().get();
        // The cancel goes only through onStartCommand, the path a real start takes, never through
        // onHandleIntent, yet both jobs handled afterwards answer CANCELLED statuses.
        service.onStartCommand(cancel, 0, 1);

        handle(service, expandIntent(FILENAME));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers());
        // A cancelled expand leaves the current playlist as it was.
        assertSame(playlist, PlaylistManager.getCurrentPlaylist());

        handle(service, loadIntent("missing.json", 0));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), answers());
    }

    @Test
    public void statusQueriesFollowTheJobs() {
        // PlaylistManager keeps its status in the preferences named by its action prefix less the
        // last dot; each change is written on this (the main) thread, so the listener sees each.
        String prefsName = PlaylistManager.getActionPrefix().replaceAll("\\.$", "");
        SharedPreferences prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        List<String> seen = new ArrayList<>();
        // Adds one entry per reported key change, reading the status and three flags at that
        // moment, so the six expected entries also fix how many changes the two jobs make.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) ->
                seen.add(PlaylistManager.loadStatus(app) + " " + PlaylistManager.isLoading(app)
                        + " " + PlaylistManager.isExpanding(app)
                        + " " + PlaylistManager.isSavingOrExpanding(app));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        PlaylistManager.setCurrentPlaylist(unexpanded());

        start(expandIntent(FILENAME));
        start(PlaylistManager.createLoadIntent(app, FILENAME));

        // Expand-then-save passes EXPANDING, EXPANDED, SAVING, SAVED, and the load LOADING, FRESH.
        // isLoading is true during EXPANDING and LOADING, isExpanding only during EXPANDING, and
        // isSavingOrExpanding during EXPANDING and SAVING.
        assertEquals(Arrays.asList(
                "EXPANDING true true true",
                "EXPANDED false false false",
                "SAVING false false true",
                "SAVED false false false",
                "LOADING true false false",
                "FRESH false false false"), seen);
        // Naming listener here also keeps it reachable until the jobs finish, since
        // SharedPreferences holds registered listeners only weakly.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
