/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so other components can ask for progress through
 * the static getStatus helpers without binding to the service. A loaded or expanded playlist
 * becomes the static current playlist, which ACTION_EXPAND and ACTION_SAVE read. That playlist
 * must therefore be set first, by a load or by setCurrentPlaylist. Cancel requests are handled on
 * the main thread in onStartCommand by setting a flag and marking the active store or expander
 * cancelled. The worker checks those marks after each long step and drops the result.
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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of {@link Playlist}s.
 */
public class Audioplayer_1612977134_8b43b3447c_PlaylistManager extends IntentService {

    /**
     * Replaced by every load and save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker may be assigning it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Set by each expand request so that a cancel arriving on the main thread can reach the
     * running expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written to shared preferences. broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Ends with a dot so the action names can be appended directly. SHARED_PREFS_NAME strips that
     * dot again.
     */
    static final String ACTION_PREFIX = "com.alderix.mus2b.devapp.Audioplayer_1612977134_8b43b3447c.PlaylistManager.";

    // Action intents
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast intents
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras for broadcast intents
    static final String EXTRA_FILENAME = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range, so the int product does not
     * overflow before widening to long.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // One day

    static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance. Callers also reach it through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1612977134_8b43b3447c_PlaylistManager() {
        super("Audioplayer_1612977134_8b43b3447c_PlaylistManager");
    }

    /**
     * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the store being written is left untouched. Any other pending or
        // running store is marked CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING &&
                    playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistStore != null) {
                    // Marks the store directly. loadPlaylist and onHandleIntent test isCancelled()
                    // after load() returns.
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                    // this.status is updated by THIS thread below in ACTION_EXPAND processing
                }
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including the cancel itself,
        // which then does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // RUN ON WORKER THREAD
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. loadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;

                // A null or empty filename never reaches the store. It yields ERROR_LOADING and an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The cancel may arrive while load() runs, so any of the three sources counts,
                    // and the result is dropped even if loading succeeded.
                    final boolean cancelReceived = cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled());

                    if (cancelReceived) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist without a cancel leaves the reason in status, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {

                    broadcastPlaylistLoaded(filename, playlist);

                } else {

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers get the status name so they can tell a stale file from a missing
                    // or unreadable one.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the playlist midway through the expand.
                final Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String unexpandedPlaylistId = unexpandedPlaylist.id;

                Playlist expandedPlaylist = null;

                // Each resource ID defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs a non-empty filename and the flag. A null filename still passes the first
                // test, and savePlaylist then reports ERROR_SAVING for it.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Local copy of the field, read once before the expander starts.
                boolean cancelled = this.cancelled;

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, unexpandedPlaylist.id);

                    return;

                } else if (unexpandedPlaylist != null) {

                    final Resources resources = getResources();

                    if (resources != null) {

                        // Expand the playlist
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if (expander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander is built from the id and title only, so the remaining
                            // metadata is copied across before expanding.
                            expander.description = unexpandedPlaylist.description;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.author = unexpandedPlaylist.author;

                            final Playlist.PlaylistExpander finishedExpander = expander.expand(files, titles, descriptions, trackTypes);

                            expandedPlaylist = finishedExpander.build();
                        }
                    }
                }

                // A cancel before expanding has returned above; this catches one during it.
                cancelled = expander != null && expander.isCancelled();

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, unexpandedPlaylistId);

                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then listeners get the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // broadcastPlaylistExpanded also makes the expanded playlist the current
                        // one.
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }

                    // If requested, save the playlist
                    if (save) {
                        // broadcastPlaylistExpanded has sent the expanded version
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, unexpandedPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current, either loaded, expanded or set by a caller.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Nothing to do
            }
        }
    }

    // RUN ON WORKER THREAD

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Returns a playlist only when it loaded without cancel or failure and passed the age
        // check. Every other outcome returns null and leaves the reason in status.
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {

            try {

                // Taken before load() so the time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // Milliseconds since the store was saved. With now = 90,000,000 and
                    // updateTimeMillis = 0 the age is 90,000,000, over the one-day default, so the
                    // playlist is stale. A negative age, meaning a save time in the future, is
                    // also treated as stale.
                    final long ageMillisecs = now - playlistStore.updateTimeMillis;

                    // A max age of 0 or less disables the check. With maxAgeMillisecs = 0 from
                    // loadIntent, a file of any age counts as fresh.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here. The loaded broadcast follows later in
                        // onHandleIntent, after the cancel check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {

                // Caught before IOException because FileNotFoundException is a subclass of it. A
                // missing file is therefore reported separately as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // RUN ON WORKER THREAD

    private void savePlaylist(Playlist playlist, String filename) {

        // Success sets SAVED and sends the saved broadcast. A null playlist, a null or empty
        // filename, or an IOException sets ERROR_SAVING and sends an error broadcast instead.
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field. Because status is SAVING, onDestroy will not mark this store
            // cancelled.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null) {

                return;

            } else {

                try {

                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Sent only after save() returns without throwing.
                    broadcastSaved(filename);

                } catch (IOException e) {

                    e.printStackTrace();

                    error = true;
                }
            }

        } else {

            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING); // Sets status member
            broadcastError(filename, null);
        }
    }

    // RUN ON WORKER THREAD

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {

        if (playlist != null) {

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before sending, so a receiver that calls getCurrentPlaylist sees the
            // new playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    // RUN ON WORKER THREAD

    private void broadcastPlaylistExpanded(final Playlist playlist) {

        if (playlist != null) {

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    // RUN ON WORKER THREAD

    private void broadcastSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {

        // Set before persisting, so status.name() in any broadcast matches what getStatus will
        // return.
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                // commit writes synchronously, unlike apply. Another component that reads the
                // preferences right after a broadcast sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {

            final String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        boolean isExpanding = false;

        final PlaylistStatus status = getStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * EXPANDING counts as busy loading as well as LOADING.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {

        boolean busy = false;

        final PlaylistStatus status = getStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }

        return busy;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {

        boolean busy = false;

        final PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING also counts as busy saving, since an expand can end in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }

        return busy;
    }

    /**
     * Puts a max age of 0 into the intent, so the load accepts a stored playlist regardless of its
     * update time.
     */
    static Intent loadIntent(Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612977134_8b43b3447c_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * EXTRA_STATUS is always included. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix with its trailing dot, the same string every action name starts with.
     */
    public static String actionPrefix() {

        return ACTION_PREFIX;
    }
}
