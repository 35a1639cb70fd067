/*
 * Runs playlist load, expand and save requests in the background and reports each outcome through
 * local broadcasts and a status saved in shared preferences. Load, expand and save intents are
 * queued and run one at a time by onHandleIntent on the IntentService worker thread. A cancel
 * intent is caught earlier, in onStartCommand on the main thread, where it flags the loader or
 * expander currently in use. The static current playlist is the state these steps share: a
 * successful load or expand sets it, and expand and save read it. Each status change goes through
 * setStatus, so the static query helpers can read progress from any context without binding to the
 * service.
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

public class Audioplayer_1612976755_16d9b1dff8_PlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extra identifiers
    public static final String EXTRA_FILENAME = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Preference keys
    private static final String PREF_KEY_STATUS = "STATUS";


    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; its
     * name also goes into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for the load or save in progress, since savePlaylist reuses this field;
     * onStartCommand and onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent. Once true, later load and expand intents handled by the same
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance. Load and expand replace it on
     * success, and the save action writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1612976755_16d9b1dff8_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1612976755_16d9b1dff8_PlaylistManager() {
        super("Audioplayer_1612976755_16d9b1dff8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check keeps a save from being marked cancelled, because during a save
        // playlistLoader points at the store that is writing the file.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process the action immediately if that is what was requested
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread before the intent is queued, so it can interrupt work
            // already running on the worker thread; the flags are read after loadPlaylist or
            // expand returns.
            this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, so it also reaches onHandleIntent,
        // where the empty ACTION_CANCEL branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Intent resultIntent;

        if (intent == null) {
            return;
        }
        // actions not handled immediately are handled sequentially in a separate thread
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { // load action
            this.setStatus(PlaylistStatus.LOADING); // set status
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24*60*60*1000 = 86,400,000 ms, or one day. A value of 0
            // or less turns the staleness check in loadPlaylist off, which is what
            // createLoadIntent requests.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // cancelled -- broadcast error
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcast success (status is already set)
                    if (playlist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // broadcast error (status is already set)
                    resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING),
                    // and that reason is passed along here.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) { // expand action
            // set status
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local copy is taken so that the id and metadata below all come from one playlist,
            // even though the static field is reassigned when this method succeeds.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourceId = sourcePlaylist.id;
            // The caller must supply all four string-array resource ids. Each one is passed
            // straight to getStringArray below, and 0 is not a valid resource id.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename gives !"".equals(null) == true, so with the flag set it still
            // reaches savePlaylist, which then reports ERROR_SAVING; only an empty string skips
            // the save.
            final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                final Resources rsrc = getResources();
                if (rsrc != null) {
                    // The expander is kept in the field so a cancel intent or onDestroy on the
                    // main thread can stop it while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = rsrc.getStringArray(filesResId);
                        final String[] titles = rsrc.getStringArray(titlesResId);
                        final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                        final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander expander = playlistExpander;
                        expander.link = sourcePlaylist.link;
                        expander.author = sourcePlaylist.author;
                        expander.description = sourcePlaylist.description;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        // The expanded playlist carries the link, author, description and image
                        // URL copied from the source playlist just above.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // cancelled -- broadcast error
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
            } else if (playlist != null) {
                // success -- broadcast success
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before the broadcast is sent
                // and before the optional save starts.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                if (saveExpandedPlaylist) {
                    // save the expanded playlist if requested
                    savePlaylist(playlist, filename);
                }
            } else {
                // broadcast error
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }
        } else if (ACTION_SAVE.equals(action)) { // save action
            this.setStatus(PlaylistStatus.SAVING); // set status
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // If no playlist has been loaded or expanded yet, savePlaylist gets null and reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        } // handled before scheduling the action
    }

    /**
     * Returns a playlist only when it loaded, was not cancelled and is fresh; in every other case
     * it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        final long elapsedTime;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The reference time is taken before loading, so the age is measured from when the
                // request started. Example: with maxAge 86,400,000 and an update time 90,000,000
                // ms earlier, elapsedTime 90,000,000 > maxAge gives STALE.
                final long referenceTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // check for cancellation
                if (playlistLoader.isCancelled()) {
                    // cancelled: leave the status unchanged
                } else if (playlistLoader.hasFailed()) {
                    // failed: report a load error
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // playlist successfully loaded, check age
                    elapsedTime = referenceTime - playlistLoader.updateTimeMillis;
                    // set status to STALE if the playlist is too old
                    if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) { // playlist file not found
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) { // load error
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only for a non-null playlist with a non-empty filename. Every other path, including
     * an IOException from save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy checks for SAVING before
            // marking the store cancelled.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The return skips the shared error reporting below, which only failed or rejected
                // saves should reach.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so getStatus in other components sees the
     * same value this service uses in its broadcasts.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        saveStatus(PREF_KEY_STATUS, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = this.getSharedPreferences("com.alderix.mus2b.devapp.Audioplayer_1612976755_16d9b1dff8.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously; this is acceptable because setStatus is called from
                // onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status another instance or process step last saved. It returns UNKNOWN when
     * nothing has been saved yet, and otherwise maps the stored enum name back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.alderix.mus2b.devapp.Audioplayer_1612976755_16d9b1dff8.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the maximum age to 0 so the loaded playlist is accepted however old it is; only the
     * intent's default of one day enables the STALE check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612976755_16d9b1dff8_PlaylistManager.class);
        intent.putExtra(Audioplayer_1612976755_16d9b1dff8_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1612976755_16d9b1dff8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name, so receivers can tell a cancellation from an error;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Public and static because the action and broadcast constants above are built from it during
     * class initialization.
     */
    public static String getActionPrefix() {
        return "com.alderix.mus2b.devapp.Audioplayer_1612976755_16d9b1dff8.PlaylistManager.";
    }

}
