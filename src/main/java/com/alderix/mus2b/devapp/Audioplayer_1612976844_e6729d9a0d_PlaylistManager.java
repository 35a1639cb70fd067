/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a stored playlist, rejects
 * it if it is older than an allowed age, and publishes it as the process-wide current playlist. An
 * expand rebuilds that current playlist from four string-array resources and can then save it; a
 * save writes the current playlist to a named file. Progress is kept as a PlaylistStatus in a
 * field and in shared preferences, so other components can poll it through the static readers.
 * Cancel requests are caught on the main thread and flag the running loader or expander.
 */
package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.alderix.mus2b.devapp.PlaylistStatus.*;

public class Audioplayer_1612976844_e6729d9a0d_PlaylistManager extends IntentService{
    private static final String PACKAGE_PREFIX = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.";
    private static final String PREFERENCES_FILE = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Default allowed age of a stored playlist, one day (24 × 60 × 60 × 1000 ms), used only when a
     * load intent carries no age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.alderix.mus2b.devapp.Audioplayer_1612976844_e6729d9a0d.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix()
     * does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; an expand can therefore work on a playlist
     * loaded by an earlier instance, and callers read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of the latest load or save; loadPlaylist and savePlaylist each replace it,
     * and onStartCommand and onDestroy reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset once set, so any later load or expand handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, so it exists before any intent is handled; all broadcasts stay inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1612976844_e6729d9a0d_PlaylistManager() {
        super("Audioplayer_1612976844_e6729d9a0d_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() { // cancel anything we were doing
        // A load store is cancelled on shutdown, but not while status is SAVING, so a write in
        // progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while another intent is still running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistStore.LoadState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            this.stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra falls back to one day; createLoadIntent always sends 0,
                // which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                // An empty filename is passed on to broadcastError and added to the broadcast as
                // an empty string; a null one is left out.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING and not PLAYLIST_NOT_LOADED, even though pl is null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled before finishing
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) { // success
                        if (pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist() gets the new one.
                            setCurrentPlaylist(pl);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else { // fail
                        // The status extra tells receivers why no playlist came back, for example
                        // NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                final Playlist as_loaded = getCurrentPlaylist();
                if (as_loaded == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String loadedId = as_loaded.id;
                    // A missing id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is only requested when the flag is set and the filename is not empty;
                    // a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save_after = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist pl = null;
                    // A cancel that arrived before this intent was reached stops the expand before
                    // any resource is read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, as_loaded.id);
                        return;
                    } else if (as_loaded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so that a cancel from the main
                            // thread can reach this expander while expand() runs.
                            expander = new Playlist.PlaylistExpander(as_loaded.id, as_loaded.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled part way through wins over any result it returned.
                    if ((expander != null && expander.isCancelled())) { // cancelled before finishing
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (pl != null) { // success
                        setStatus(EXPANDED);
                        // AudioService is told before receivers get the broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(pl);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save sets SAVING and then either SAVED or ERROR_SAVING, so the final
                        // status is EXPANDED only when no save was asked for.
                        if (save_after) {
                            savePlaylist(pl, filename);
                        }
                    } else { // fail
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }

        }
    }

    /**
     * Returns the playlist only when it loaded and is not too old; otherwise it returns null and
     * leaves the reason in status, which the caller then copies into its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started and not from when reading finished.
                final long t = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status, leaving it at LOADING;
                // a failed one sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = t - loader.updateTimeMillis;
                    // Example: with the default one-day limit, a playlist updated two days earlier
                    // gives an age of 172800000 > 86400000 and becomes STALE. An update time later
                    // than now gives a negative age and is also STALE; maxAge ≤ 0 skips both
                    // checks.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e0) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Saves through a new store that wraps the playlist; any failure, including bad arguments,
     * ends in one ERROR_SAVING status and an error broadcast.
     */
    private void savePlaylist(Playlist to_be_saved, String filename) {
        boolean saved = false;
        if ((to_be_saved != null) && (filename != null) && !("".equals(filename))) {
            setStatus(SAVING);
            // Replacing loader means a later onDestroy sees this save store; its SAVING status
            // keeps it from being cancelled there.
            loader = new Playlist.PlaylistStore(to_be_saved);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both when the arguments are rejected and when save throws an IOException.
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is also persisted, so readStatus in another component sees the same
     * value the service holds.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, 0);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the stored status is in place before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Reports UNKNOWN when no status was ever stored; otherwise it turns the stored enum name back
     * into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILE, 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; persistStatus stores only name() values.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == EXPANDING;
    }

    /**
     * True while the service is in the middle of a load or an expand, as last persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == LOADING) || (status == EXPANDING);
    }

    /**
     * An expand can end in a save, so both states count as busy writing.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == SAVING) || (status == EXPANDING);
    }

    /**
     * The age extra is 0, so a load started through this intent accepts a stored playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612976844_e6729d9a0d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name, so receivers can tell cancellation from failure; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (playlist_id != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id); }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Every action and broadcast name starts with this prefix, so callers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
}
