/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to activities through local broadcasts. Every step moves a status value
 * through setStatus, which keeps it in a field and also writes its name to private shared
 * preferences, so static helpers such as isLoading can read it from another component. A loaded or
 * expanded playlist is kept in a static reference, which ACTION_EXPAND and ACTION_SAVE then read
 * as their input, so those actions depend on an earlier load or setCurrentPlaylist call. Cancel
 * requests arrive through onStartCommand on the main thread and reach the running loader or
 * expander through volatile fields.
 */
package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link PlaylistManager} is a {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class PlaylistManager extends IntentService {

    //  IntentService actions, Intent extras, and broadcasts
    private static final String ACTION_BASE =
            "com." + "ex14x" + ".mus2b." + "devapp" + ".Audioplayer_1612977027_01758ca40a." ;
    /**
     * Action names share this prefix, which getActionPrefix returns; broadcast names extend it
     * further, while extras use the shorter EXTRA_BASE.
     */
    private static final String ACTION_BASE_EXT = ACTION_BASE + "PlaylistManager" + ".";
    private static final String BROADCAST_BASE = ACTION_BASE_EXT + "broadcast.";
    private static final String EXTRA_BASE =
            "com." + "ex14x" + ".mus2b." + "devapp" + "." ;
    /**
     * Preference file for the persisted status; loadStatus must use the same name to read what
     * setStatus writes.
     */
    private static final String PREFS_NAME = ACTION_BASE + "PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE_EXT + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE_EXT + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE_EXT + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE_EXT + "action.CANCEL";

    /**
     * Broadcast actions, each sent through LocalBroadcastManager with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Integer array resource ids read by ACTION_EXPAND; a missing extra yields 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "PlaylistManager" + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "PlaylistManager" + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Read by ACTION_LOAD with a default of one day; createLoadIntent sets it to 0, which turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_BASE + "PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PlaylistManager" + ".extra.PLAYLIST_ID";
    /**
     * Carries the status enum's name(), so receivers can rebuild it with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "PlaylistManager" + ".extra.STATUS";

    //  static and instance variables
    private static Playlist currentPlaylist = null;
    
    /**
     * Mirrored in shared preferences by setStatus; broadcastError and onPlaylistNotLoaded read
     * this field, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent runs on the worker thread; each load or save replaces the store.
     */
    private volatile Playlist.PlaylistStore loader;  //  only used to load or save playlist
    private volatile Playlist.PlaylistExpander expander;  //  only used to expand loaded playlist
    /**
     * Set only by ACTION_CANCEL; it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;  //  for broadcasting messages to activities

    /**
     * Creates an {@code IntentService}.
     */
    public PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1612977027_01758ca40a_PlaylistManager");
    }

    /**
     * Static, so activities can read the result through getCurrentPlaylist; onPlaylistLoaded and
     * onPlaylistExpanded set it, and the expand and save actions read it as their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        // The broadcaster is obtained here, before any queued intent reaches onHandleIntent, so
        // every broadcast method can use it.
        super.onCreate();
        // Get the broadcast sender
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  Cancel if active
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // The store is cancelled by writing its state field directly, while the expander
                // is cancelled through its cancel() method.
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches a request
        // that is still being handled instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id asks the service to stop regardless of intents still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Executes the service action specified in {@code intent}. This method runs on
     * a worker thread, and does not need to worry about being reentrant;
     * calls will happen one after another, but new calls may happen a long time
     * after older calls.
     *
     * @param intent The intent describing the service action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent a one day limit applies; 0 or less skips the age check
                // in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends as ERROR_LOADING; broadcastError then adds no
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a playlist that finished loading before the
                // cancel is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    onPlaylistLoaded(playlist, filename);
                }
                else {
                    // A null playlist here covers STALE, NOT_FOUND and ERROR_LOADING; the
                    // broadcast carries whichever status loadPlaylist set.
                    onPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The static reference is read once, so a later setCurrentPlaylist during
                // expansion does not change the source being expanded.
                final Playlist playlist = currentPlaylist;
                final String id = (playlist != null ? playlist.id : null);
                // Each id defaults to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that names no array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag set and a filename other than the empty
                // string; a null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfter = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The cancelled flag is checked before any resources are read, so a cancelled
                // request does no expansion work.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is made for each request and kept in the field, so
                        // onStartCommand and onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            //  read the files, titles, descriptions and track types
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The local copy reads the volatile field once for the steps below.
                            Playlist.PlaylistExpander expander = PlaylistManager.this.expander;

                            // Copies the source metadata so the built playlist keeps its
                            // description, link, author and image.
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;

                            // The four arrays are passed in the same order as the resource ids;
                            // how entries are paired is decided by the expander.
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // As in the load branch, cancellation takes precedence over both failure and
                // success.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before onPlaylistExpanded replaces the static
                    // reference and broadcasts.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    onPlaylistExpanded(expandedPlaylist);
                    if (saveAfter) {
                        // The save runs at once on the same worker thread, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static reference holds; a null playlist or a missing filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                //  Handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The store is placed in the field before loading, so a cancel can reach it during load.
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The clock is read before the load, so time spent loading does not count toward
                // the age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                //  Continue only if successfully loaded the file
                if (!loader.isCancelled() && !(loader.hasFailed())) {
                    //  If a maxAgeMillisecs value was given, validate the age
                    final long ageMillisecs = currentTimeMillisecs - loader.updateTimeMillis;

                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // A stale file leaves playlist null, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller broadcasts it and
                        // stores the static reference.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    // A cancelled load sets no status here; the caller's cancel check then sets
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds a store wrapping this playlist, which onDestroy leaves
            // running while status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    //  Broadcast the message so that whichever activity
                    //  is currently in front, it receives the message
                    broadcastSaved(filename);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //  Save a static reference to the playlist for any Activity that may ask for it
            PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            //  Broadcast the message so that whichever activity
            //  is currently in front, it receives the message
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the loaded broadcast, this one has no playlist id; the status extra tells why loading
     * stopped.
     */
    private void onPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        //  Broadcast the message so that whichever activity
        //  is currently in front, it receives the message
        broadcaster.sendBroadcast(intent);
    }

    private void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //  Save a static reference to the playlist for any Activity that may ask for it
            PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            //  Broadcast the message so that whichever activity
            //  is currently in front, it receives the message
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The field is updated before the preference write, so broadcasts sent after this call carry
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor;

        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the worker moves
                // on and other components reading it through loadStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading; the answer comes from the persisted value, not from a
     * running service.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus loadedStatus = loadStatus(context);
        return (loadedStatus == PlaylistStatus.LOADING ||
                loadedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus loadedStatus = loadStatus(context);
        return (loadedStatus == PlaylistStatus.SAVING ||
                loadedStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_BASE_EXT;
    }

    /**
     * A maximum age of 0 disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers set it first; the filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
