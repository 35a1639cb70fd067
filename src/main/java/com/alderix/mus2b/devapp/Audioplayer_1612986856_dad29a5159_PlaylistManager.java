/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records every status step in private shared
 * preferences that the static getters read back from any context. onStartCommand runs on the main
 * thread before a request is queued, so a CANCEL request sets the cancelled flag and cancels the
 * current store or expander while the worker is still busy. The worker checks these flags after
 * the work returns. The static currentPlaylist is set by a successful load or expansion and is the
 * input for expand and save requests, so a load or setCurrentPlaylist must come first.
 */
package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests, such as
 * loading, expanding and saving a playlist.
 * <p/>
 * Results are sent as local broadcasts; the last status is also kept in the
 * shared preferences so other components can query it.
 *
 * @see Playlist
 */
public class Audioplayer_1612986856_dad29a5159_PlaylistManager extends IntentService {

    // -------------------------------------------------------------------
    // Actions and Extras
    // -------------------------------------------------------------------

    private static final String ACTION_EXPAND = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.action.EXPAND";
    /**
     * Requests reach onHandleIntent one at a time in arrival order, except CANCEL, which
     * onStartCommand acts on as soon as it arrives.
     */
    private static final String ACTION_LOAD = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.action.CANCEL";

    /**
     * Sent for failed and cancelled requests alike; the EXTRA_STATUS name tells receivers which
     * step went wrong.
     */
    private static final String BROADCAST_ERROR = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a cancel but with no playlist; its status extra then holds the
     * status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // parameters
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read only by load requests; createLoadIntent puts 0, which loadPlaylist takes as no age
     * limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An empty filename turns saving off, while a null filename still lets it through and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID";

    // shared preferences holding the last status
    private static final String PREFS_NAME = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager";
    /**
     * The only key setStatus writes, holding the status name.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Shared between instances of this (short lived) service.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and change it on the main thread while
     * loadPlaylist and savePlaylist replace it on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Replaced for each expand request and kept afterwards, so later requests on the same instance
     * still see the last one.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared, so every later load or expand handled by this
     * instance reports a cancel; saves do not check it.
     */
    private volatile boolean cancelled = false;
    /**
     * Set in onCreate, before the worker handles any intent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it to leave a running save
     * alone, and broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The system creates services through a public no-argument constructor.
     */
    public Audioplayer_1612986856_dad29a5159_PlaylistManager() {
        // name of the worker thread
        super("Audioplayer_1612986856_dad29a5159_PlaylistManager");
    }

    //------------------
    // getters and setters
    //------------------

    static Playlist getCurrentPlaylist() {
        // Null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        // Lets callers supply the playlist that a later expand or save request works on.
        Audioplayer_1612986856_dad29a5159_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unless saving, mark a store that is still loading or saving as cancelled
        if (status != PlaylistStatus.SAVING)
            if (playlistStore != null) {
                // Only a store that is still pending or running is marked; a finished store keeps
                // its state.
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        // cancel an expander that is still busy
        if (expander != null) if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Running before the intent is queued is what lets a cancel reach a request that
        // onHandleIntent is still busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // cancel the load or expansion
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            if (expander != null)
                this.expander.cancel();
            // stopSelf() without a start id asks the service to stop regardless of other requests,
            // and onDestroy then repeats its own cancel checks.
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, so it also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean save;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        Playlist playlist = null;
        Playlist expandedPlaylist;
        Resources resources;
        String filename;
        Intent broadcast;
        long maxAgeMillis;
        String action;
        String playlistID;

        // A null intent is ignored without any status change.
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 hours as default
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or null filename fails at once; a null one leaves the filename extra
                // out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the outcome status itself and may already have passed the
                    // playlist to AudioService.
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result; an expander left over from an earlier
                    // expand on this instance also counts if it was cancelled.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else {
                        // Carries the status set by loadPlaylist so receivers can see why nothing
                        // was loaded.
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // You can broadcast directly from an IntentService.
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared currentPlaylist; without one the request fails with
                // ERROR_EXPANDING and a broadcast holding only the status.
                playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the broadcasts after expansion, which report the id of the playlist
                    // that was expanded.
                    playlistID = playlist.id;
                    // All four array ids must be supplied: a missing one defaults to 0, which
                    // names no resource, and getStringArray throws Resources.NotFoundException for
                    // it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started skips expansion entirely.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if ((resources = getResources()) != null) {
                        // A new expander per request replaces any earlier one, so onStartCommand
                        // and onDestroy cancel the one now running.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (this.expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);


                            // Builds a new Playlist; currentPlaylist keeps the unexpanded one
                            // until broadcastPlaylistExpanded replaces it below.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();

                        } else expandedPlaylist = null;
                    } else expandedPlaylist = null;
                    // Checked before the result, so a cancel during expand is reported as
                    // CANCELLED_EXPANDING even if a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // Order matters: AudioService receives the playlist first, then the
                        // broadcast updates currentPlaylist, and only then is the optional save
                        // run.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // replace the current playlist with the expanded one
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving sets SAVING and then SAVED or ERROR_SAVING, so the stored status
                        // ends up describing the save, not EXPANDED.
                        if (save) savePlaylist(expandedPlaylist, filename);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the shared currentPlaylist; if none is set, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) { // handled in onStartCommand()

            }
        }

    }

    /**
     * Keeps the field and the stored preference in step so in-process broadcasts and getStatus
     * callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * commit writes synchronously on the worker thread; the name is stored so getStatus can turn
     * it back with valueOf, which throws for a name that is not a PlaylistStatus constant.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Load and deserialize a playlist from a file.
     *
     * @param filename
     * @param maxAgeMillis maximum age of the stored playlist; 0 or less means no limit
     * @return the playlist, or null if it is missing, stale, cancelled or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        long now;

        // Installed before loading so a cancel from onStartCommand or onDestroy reaches this
        // store.
        playlistStore = new Playlist.PlaylistStore();
        try {
            if (playlistStore != null) {
                // Taken before the load, so the time spent reading does not add to the measured
                // age.
                now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A cancelled store leaves the status at LOADING; onHandleIntent then sees the
                // cancel and sets CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = (now - playlistStore.updateTimeMillis);
                    // A negative age means updateTimeMillis is later than now, for example after the clock
                    // was set back, and is treated as stale like an expired one; with maxAgeMillis
                    // 86400000 a file saved 25 hours ago is stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {

                        // Only a file within the age limit is turned into a playlist, and
                        // AudioService hears of it before the loaded broadcast is sent.
                        result = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Kept apart from read errors so callers can tell a missing file from one that could
            // not be read.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before any store is made, so a bad request never touches the file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this store alone so the write can finish.
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Builds an explicit intent for this service with max age 0, so loadPlaylist accepts a stored
     * file of any age; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612986856_dad29a5159_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // indicates a forced read
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Getters ===========================================================
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returns the status any instance last wrote, or UNKNOWN if none was ever stored; it shows
        // the last step reached, so if the process dies mid-load it can still say LOADING.
        PlaylistStatus result;
        SharedPreferences sharedPreferences;
        result = PlaylistStatus.UNKNOWN;
        sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY))
                result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // True only while an expansion is between its start and its result.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Lets callers avoid starting a request that would overlap one still reading or building a
        // playlist.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Both states end in a write when an expansion was asked to save, so this covers work that
        // may still change the stored file.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //---------------------------------
    // broadcasters
    //---------------------------------

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // You can broadcast directly from an IntentService.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the current status name plus whichever of filename and playlist id is known; null
     * values are left out rather than put as extras.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        // You can broadcast directly from an IntentService.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here makes a successful load the input for later expand and
            // save requests.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // You can broadcast directly from an IntentService.
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // From here on, save requests store the expanded playlist rather than the one that was
            // loaded.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // You can broadcast directly from an IntentService.
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Every action and broadcast string in this class begins with this prefix, so a receiver can
     * match all of them with startsWith.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.alderix.mus2b.devapp.Audioplayer_1612986856_dad29a5159.PlaylistManager.";
}
