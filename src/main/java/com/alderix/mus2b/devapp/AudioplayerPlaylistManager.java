/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. The intent's action selects a branch in
 * onHandleIntent: loading reads a file through a Playlist.PlaylistStore, expanding builds a new
 * playlist from string-array resources with a Playlist.PlaylistExpander, and saving writes through
 * a new store that wraps the playlist. A successful load or expansion is kept in a static field
 * that later expand and save requests read, so those requests need an earlier load, expansion or
 * setCurrentPlaylist call. Each status change is also written to shared preferences, where the
 * static helpers read it. A cancel intent is caught on the main thread in onStartCommand and flags
 * whichever store or expander is active.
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * the load, expand and save branches never overlap.
 */
public class AudioplayerPlaylistManager extends IntentService {
    
    /**
     * Compared against the incoming intent's action in onHandleIntent; all share the prefix
     * returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.action.CANCEL";
    
    /**
     * Sent only through LocalBroadcastManager, so receivers must register with it in the same
     * process; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras are read as ints that default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Names the shared-preferences file whose single STATUS key holds the enum name of the latest
     * status.
     */
    private static final String PREFS_NAME = "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    /**
     * 86400000 ms is 24 hours, used only when a load intent carries no max-age extra;
     * createLoadIntent always passes 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Static, so it outlives each service instance within the process; replaced only by a
     * successful load or expansion or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1612986718_c27011cdf6_PlaylistManager");
    }
    
    //---------------------------------------------------------------------- Playlist
    
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components choose the playlist that the next expand or save request will use.
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    //---------------------------------------------------------------------- Lifecycle
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so the broadcast methods can use it
        // directly.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled unless the status is SAVING, which lets a
        // save finish; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // for cancelling loading/saving ...
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            // for cancelling expanding ...
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() stops the whole service, so requests still queued behind the current one
            // may never be handled.
            stopSelf();
        }
        // Every intent, cancels included, is still passed on to be queued; the cancel branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    //---------------------------------------------------------------------- Handle intent
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // stop here if loading or expanding was cancelled:
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        // Cancellation is checked only after loadPlaylist returns, so a cancelled
                        // load is reported as CANCELLED_LOADING through the error broadcast even
                        // if a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	}
                    else if (playlist != null)
                	{
                		if (playlist != null) {
	                		final Intent loadedIntent = new Intent()
	                				.setAction(BROADCAST_PLAYLIST_LOADED)
	                				.addCategory(Intent.CATEGORY_DEFAULT);
	                		// From here on, expand and save requests work on this playlist.
	                		currentPlaylist = playlist;
	                		loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcaster.sendBroadcast(loadedIntent);
	                	}
                    }
                	else
                	{
                		// Sent instead of the error broadcast when loading ran without being
                		// cancelled but gave no playlist; the status extra tells receivers why,
                		// for example NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist.
                		final Intent errorIntent = new Intent()
                				.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                				.addCategory(Intent.CATEGORY_DEFAULT);
                		errorIntent.putExtra(EXTRA_STATUS, status.name());
                		errorIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcaster.sendBroadcast(errorIntent);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through this branch.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = originalPlaylist.id;
            	Playlist result = null,
                        expansion = null;
            	// Each id must name a string-array resource, since Resources.getStringArray throws
            	// NotFoundException for an unknown id and nothing here catches it.
            	final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test when the flag is set; savePlaylist then rejects
            	// it and reports ERROR_SAVING.
            	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                	if (resources != null) {
	                    // Stored in the field rather than a local so that onStartCommand and
	                    // onDestroy can cancel it while expand runs.
	                    if ((playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title)) != null) {
	                		String[] fileNames = resources.getStringArray(fileNamesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                		// expand the playlist and return the resulting playlist:
	                		
	                		expansion = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
	                		
	                	}
	                }
                }
                // The expander's cancel flag is checked after expand returns; a cancelled
                // expansion is reported with the original playlist's id and never becomes current.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expansion != null) {
                	// The expansion goes to AudioService before the broadcast, so receivers
                	// reacting to PLAYLIST_EXPANDED find it already handed over.
                	setStatus(PlaylistStatus.EXPANDED);
                	// cache the expanded playlist for playback purposes:
                	AudioService.onPlaylistExpanded(expansion);
                	// now broadcast the updated playlist for direct use by playing activities:
                    result = expansion;
                	if (result != null) {
                		final Intent resultIntent = new Intent()
                				.setAction(BROADCAST_PLAYLIST_EXPANDED)
                				.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = result;
                		resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                		broadcaster.sendBroadcast(resultIntent);
                	}
                	if (saveAfterExpanding) {
                		// Saving sets its own SAVING then SAVED or ERROR_SAVING status and sends
                		// its own broadcast, after the expansion broadcast has already gone out.
                		savePlaylist(result, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// With no current playlist, savePlaylist falls through to ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    //---------------------------------------------------------------------- Methods for doing work
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns a playlist only when the store loads without failing or being cancelled and the
    	// file is fresh enough; every other outcome returns null and leaves the reason in the
    	// status.
    	Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
        	try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                final long currentMillis = System.currentTimeMillis();
                // read the header of this file ...
        		playlistStore.load(AudioplayerPlaylistManager.this, filename);
        		// A cancelled load leaves the status at LOADING; onHandleIntent sees the store's
        		// cancel flag and sets CANCELLED_LOADING.
        		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        			
        			// cancelled ... the caller reports it; failed ... ERROR_LOADING:
        			if (playlistStore.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
                    
        		} else {
    			    // With a max age of 86400000 and an update time 25 hours back, age is
    			    // 90000000, which exceeds the limit, giving STALE; a negative age, meaning an
    			    // update time in the future, is stale too, and a max age of 0 or less skips
    			    // the check.
    			    long age = currentMillis - playlistStore.updateTimeMillis;
        			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
	        			playlist = playlistStore.getPlaylist(AudioplayerPlaylistManager.this);
	        			setStatus(PlaylistStatus.FRESH);
	        			// playlist was successfully loaded, set it up for playback:
	        			AudioService.onPlaylistLoaded(playlist);
        			}
        		}
            } catch (FileNotFoundException e) {
            	// Must come before the IOException catch because FileNotFoundException is its
            	// subclass.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; on success it broadcasts PLAYLIST_SAVED
     * and returns early, and every other path ends in ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel arriving during the save now targets this store and
            // not the one used for loading.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
					playlistStore.save(AudioplayerPlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    //---------------------------------------------------------------------- Status
    
    private void setStatus(PlaylistStatus status) {
    	// The in-memory copy is what broadcastError and the PLAYLIST_NOT_LOADED extra report.
    	this.status = status;
    	// The persisted copy is what the static isLoadingOrExpanding/isSavingOrExpanding helpers
    	// read from other components.
    	putStatus(STATUS, status);
    }
    
    //---------------------------------------------------------------------- Persistent status
    
    private void putStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the new value is stored before
        // setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, so they report the state of the latest request even from
     * outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    //---------------------------------------------------------------------- Intent creation
    
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, so any existing file is accepted
        // regardless of its update time.
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    //---------------------------------------------------------------------- Broadcasting
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
       	intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The status extra is the current in-memory status, so callers set the status before calling;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
       	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Matches the start of every action and broadcast string above, so callers can test an action
     * against it.
     */
    public static String getActionPrefix() {
    	return "com.alderix.mus2b.devapp.Audioplayer_1612986718_c27011cdf6.PlaylistManager.";
    }
    
}
