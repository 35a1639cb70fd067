/*
 * Runs playlist work as a queued IntentService on one worker thread. LOAD reads a saved playlist
 * and checks its age, EXPAND rebuilds the current playlist from string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can read it through
 * getStatus. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The static currentPlaylist is what EXPAND and SAVE work on, and CANCEL is handled
 * in onStartCommand so it can reach work that is already running.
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

public class Audioplayer_1612976883_255cfc31fe_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcast names are built on this prefix, and getActionPrefix exposes it to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.alderix.mus2b.devapp.Audioplayer_1612976883_255cfc31fe.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "com.alderix.mus2b.devapp.Audioplayer_1612976883_255cfc31fe.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Used only when a LOAD intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms, one
     * day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    
    private static final String EXTRA_PREFIX = "com.alderix.mus2b.devapp.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread by
     * onStartCommand and onDestroy to cancel work, so they are volatile.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this, and nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN. Broadcasts for errors and failed loads send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Being static, this outlives each service instance. LOAD and EXPAND set it before
     * broadcasting, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1612976883_255cfc31fe_PlaylistManager()
    {
        // The name passed to IntentService is used for its worker thread.
        super(Audioplayer_1612976883_255cfc31fe_PlaylistManager.class.getSimpleName());
    }
    
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // onCreate runs before any intent is handled, so every later broadcast has a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A store that is still pending or running is marked cancelled unless the status is
        // SAVING, so a save in progress is left to finish while a load is abandoned.
        if ( status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()) )
        {
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        
        if ( expander != null && (expander.isRunning() || expander.isPending()) )
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals(action) )
            {
                cancelled = true;
                
                if ( store != null ) store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                if ( expander != null ) expander.cancel();
                
                // Stopping the service leads to onDestroy, which cancels a store or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            
            if ( ACTION_LOAD.equals(action) )
            {
                // LOADING is recorded before anything else, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // A null or empty filename skips loading, records ERROR_LOADING and sends an error
                // broadcast, with no filename extra when it is null.
                if ( filename != null && !"".equals(filename) )
                {
                    final Playlist p = load(filename, maxAgeMillis);
                    
                    // Cancellation is judged after the load returns. The flag, a cancelled store,
                    // or a cancelled expander left in the field by an earlier EXPAND each divert
                    // to CANCELLED_LOADING.
                    if ( !cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()) )
                    {
                        if ( p != null )
                        {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before the broadcast, so receivers that
                            // call getCurrentPlaylist already see it.
                            currentPlaylist = p;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcastManager.sendBroadcast(i);
                        }
                        else
                        {
                            // This point is reached without cancellation, so the status name
                            // explains the null result, for example STALE, NOT_FOUND or
                            // ERROR_LOADING as set inside load.
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once into a local, so a setCurrentPlaylist call during
                // the expansion cannot swap the playlist being expanded.
                final Playlist currentP = currentPlaylist;
                
                if ( currentP != null )
                {
                    final String currentPlaylistId = currentP.id;
                    
                    final Playlist p;
                    
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag must be set and the filename must not be the empty string. A null
                    // filename passes this test, but save then rejects it with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // CANCEL is checked before any resource work, and this branch returns at once
                    // after sending CANCELLED_EXPANDING with the current id.
                    if ( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentP.id);
                        p = null;
                        return;
                    }
                    else if ( currentP != null )
                    {
                        final Resources r = getResources();
                        
                        if ( r != null )
                        {
                            // The new expander replaces any earlier one in the field, so CANCEL
                            // and onDestroy act on this expansion. It starts from the current
                            // playlist's id and title, and its description is copied just below.
                            expander = new Playlist.PlaylistExpander(currentP.id, currentP.title);
                            
                            if ( expander != null )
                            {
                                final String[] fileUrls = r.getStringArray(filesResId);
                                
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                
                                expander.description = currentP.description;
                                
                                // expand takes the four string arrays, and build turns the
                                // expander into the new Playlist.
                                p = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                            else p = null;
                        }
                        else p = null;
                    }
                    else p = null;
                    
                    // Cancellation is decided by the expander itself and wins even when a playlist
                    // was built.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if ( p != null )
                        {
                            // EXPANDED is recorded before AudioService is told and before the
                            // broadcast is sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told with the expanded playlist, which becomes
                            // current just after.
                            AudioService.onPlaylistExpanded(p);

                            if ( p != null )
                            {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // As with LOAD, the expanded playlist becomes current before
                                // receivers are notified.
                                currentPlaylist = p;

                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcastManager.sendBroadcast(i);
                            }

                            // The save runs on the same worker thread after the broadcast, moving
                            // the status on to SAVING and then to SAVED or ERROR_SAVING.
                            if ( saveAfter ) save(p, saveFilename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                // SAVING is recorded before save checks its arguments. Whatever currentPlaylist
                // holds at this moment is what gets written.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                save(currentPlaylist, filename);
            }
        }
    }
    
    /**
     * Creates a new store for each call and returns a playlist only when it loaded, was not
     * cancelled and is young enough. Every other outcome returns null, with the status set to show
     * why, except a cancelled load, which leaves LOADING in place.
     */
    private Playlist load(String filename, long maxAgeMillis)
    {
        store = new Playlist.PlaylistStore();
        
        Playlist p = null;
        
        if ( store != null )
        {
            try
            {
                // The time is taken before reading, so the age is measured from when loading
                // began.
                final long currentTimeMs = System.currentTimeMillis();
                
                store.load(this, filename);
                
                // A cancelled load yields null without changing status from LOADING; a failed
                // one sets ERROR_LOADING.
                if ( store.isCancelled() || store.hasFailed() )
                {
                    if ( store.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // With the default 86,400,000 ms, a playlist updated 2 hours before gives
                    // ageMs 7,200,000 and is accepted, one updated 25 hours before is STALE, and
                    // an update time later than now gives a negative age, which is also STALE.
                    final long ageMs = (currentTimeMs - store.updateTimeMillis);
                    
                    // A non-positive max age accepts a saved playlist of any age
                    if ( maxAgeMillis > 0L && (ageMs < 0L || ageMs > maxAgeMillis) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is recorded and AudioService is told about the playlist before
                        // onHandleIntent sends its broadcast.
                        p = store.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return p;
    }
    
    /**
     * Needs a playlist and a filename that is neither null nor empty; otherwise it records
     * ERROR_SAVING and sends an error broadcast. Putting the new store in the field while the
     * status is SAVING makes onDestroy leave it running.
     */
    private void save(Playlist p, String filename)
    {
        if ( p != null && filename != null && !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);
            
            store = new Playlist.PlaylistStore(p);
            
            if ( store != null )
            {
                try
                {
                    store.save(this, filename);

                    // SAVED is recorded only when store.save returns without throwing. An
                    // IOException leads instead to ERROR_SAVING and an error broadcast with the
                    // filename.
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastSaved(filename);
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Each status change goes to the field and to shared preferences. Other components read it
     * there through getStatus without any link to this service instance.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        saveStatus(PREF_STATUS, s);
    }
    
    private void saveStatus(String name, PlaylistStatus s)
    {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if ( editor != null )
            {
                // The enum's name is stored and getStatus turns it back with valueOf. commit
                // writes the value at once, so a getStatus call right after sees it.
                editor.putString(name, s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise it returns the last status
     * written, which stays in preferences after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME,Context.MODE_PRIVATE);
        
        if ( prefs != null )
        {
            if ( prefs.contains(PREF_STATUS) )
            {
                s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return s;
    }
    
    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the stored status, so a run that never got past LOADING or EXPANDING
     * still counts as busy until a later status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus s = getStatus(c);
        
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus s = getStatus(c);
        
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * The explicit component sends the intent to this service. A max age of 0 turns off the age
     * check in load, so a saved playlist of any age is accepted.
     */
    static Intent loadIntent(Context c, String filename)
    {
        final Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1612976883_255cfc31fe_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return i;
    }
    
    private void broadcastSaved(String filename)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * The status name is always sent; the filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        
        if ( filename != null ) i.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null ) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }
}
