/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. LOAD reads a stored
 * playlist and rejects it when it is older than a maximum age. EXPAND builds a larger playlist
 * from the current one plus four string-array resources and can save it afterwards; SAVE writes
 * the current playlist to a file. A successful LOAD or EXPAND result becomes the static
 * currentPlaylist, and AudioService is notified. Every phase change goes through setStatus, which
 * also persists it to shared preferences, so the static helpers can query progress without an
 * instance. A CANCEL intent is acted on at once in onStartCommand by flagging and cancelling the
 * active store or expander, which the worker checks after its long steps.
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

public class Audioplayer_1612986973_2d789df7ff_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND write it on the worker
     * thread, and EXPAND, SAVE and package code through the accessors read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds whichever store the last load or save created; volatile because onStartCommand and
     * onDestroy on the main thread change its state while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance; a new instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the phase; setStatus keeps it in step with the stored preference, and
     * broadcastError reads it to report which phase failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;




    public Audioplayer_1612986973_2d789df7ff_PlaylistManager() {
        super("Audioplayer_1612986973_2d789df7ff_PlaylistManager");
    }




    /**
     * Lets other package code seed the playlist that a later EXPAND or SAVE works from.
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
        // Obtained here rather than at construction, because the service's base context is only
        // attached by the time onCreate runs; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store's state is left untouched, so destroying the
        // service does not mark the file being written as cancelled; a load in progress still is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            // Only an expander that is still pending or running is cancelled; a finished one is
            // left as it is.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here, not in onHandleIntent, because onStartCommand runs on the
            // main thread as soon as the intent arrives, whereas queued intents wait until the
            // current job finishes; the flags set here are what the running job checks.
            if ("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours, when the extra is absent;
                // createLoadIntent always sets 0, which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails before any store is created; for null,
                // broadcastError adds no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a load cancelled midway reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // We didn't get a playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if ("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist; if neither a LOAD nor
                // setCurrentPlaylist has filled it, the request fails with ERROR_EXPANDING.
                Playlist start = currentPlaylist;
                if (start == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept in a local so that the cancellation and failure broadcasts below can name
                // the starting playlist.
                final String startId = start.id;

                // Each of these four extras is passed to getStringArray below, so callers must
                // supply real string-array resource IDs; the default 0 names no resource.
                final int filesResId = intent.getIntExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME");

                // Saving needs both a non-empty filename and the flag; a null filename still
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saving = !"".equals(filename) && intent.getBooleanExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist end = null;

                // A CANCEL that arrived while this intent waited in the queue stops expansion
                // before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, start.id);
                    return;
                } else {
                    if (start != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a CANCEL that arrives
                            // during expand can reach it.
                            expander = new Playlist.PlaylistExpander(start.id, start.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);


                                // If end is still null after this, the request is reported as
                                // ERROR_EXPANDING below.
                                end = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion wins over a non-null
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startId);
                    return;
                }

                if (end != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist; currentPlaylist is switched
                    // to it only a few lines later.
                    AudioService.onPlaylistExpanded(end);
                    if (end != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = end;
                        broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID", end.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Without saving, the method ends with status left at EXPANDED; with saving,
                    // status moves to SAVING and then to SAVED or ERROR_SAVING.
                    if (saving) {
                        // We're saving the playlist after expanding it
                        savePlaylist(end, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, startId);
                    return;
                }
            } else if ("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist rejects a null playlist and a
                // null or empty filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Replaces the shared field so that CANCEL and onDestroy act on this load's store.
        playlistFile = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.updateTimeMillis;
                    // Example with maxAge 86400000: a file updated 90000000 ms ago has age
                    // 90000000 > maxAge and is STALE; an update time later than now gives a
                    // negative age and is also STALE; a maxAge of 0 skips the test.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale, failed or
                        // cancelled loads return null without notifying it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist and a null or empty filename are all rejected with ERROR_SAVING before
        // any store is built.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field so that a CANCEL during the write targets this save's store;
        // onDestroy leaves it alone while status is SAVING.
        playlistFile = new Playlist.PlaylistStore(pl);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call getStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Every phase change goes through here, so the field and the stored preference stay in
        // step.
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the worker moves on
                // to the next step or broadcast.
                editor.commit();
            }
        }
    }




    /**
     * Reads the persisted value rather than the field, so callers without a service instance can
     * ask; UNKNOWN comes back when nothing was stored yet. Stored strings come only from
     * status.name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }




    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.action.LOAD", null, context, Audioplayer_1612986973_2d789df7ff_PlaylistManager.class);
        intent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so loads started through this helper
        // accept a file of any age.
        intent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }




    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is always added, and the filename and playlist id only when non-null, so
     * receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the common prefix of the action and broadcast names; the extra keys use a different
     * prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.alderix.mus2b.devapp.Audioplayer_1612986973_2d789df7ff.PlaylistManager.";
    }
}
