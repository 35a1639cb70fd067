package com.alderix.mus2b.devapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.alderix.mus2b.devapp.Playlist.PlaylistExpander;
import com.alderix.mus2b.devapp.Playlist.PlaylistStore;
import com.alderix.mus2b.devapp.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves Playlists on a background thread such that it doesn't block the main thread.
 *
 * It handles the LOAD, EXPAND and SAVE actions in onHandleIntent()
 *
 * Send it an Intent for the action CANCEL to force this service to stop
 */
public class Audioplayer_1612976463_799528b782_PlaylistManager extends IntentService {
	
	/**
	 * Prefix shared by all action identifiers; exposed through getActionPrefix() so receivers can
	 * build matching filters.
	 */
	private static String actionPrefix = "com." + "ex14x" + "." + "mus2b" + "." + "devapp" + "." + "Audioplayer_1612976463_799528b782" + "." + "PlaylistManager" + ".";
	
	/** Prefix shared by all Extras identifiers */
	private static String extraPrefix = "com.alderix.mus2b.devapp.PlaylistManager.extra.";
	
	/** Name of the SharedPreferences file holding the last known status */
	private static final String PREFERENCES_NAME = "com.alderix.mus2b.devapp.Audioplayer_1612976463_799528b782.PlaylistManager";
	
	/** Default maximum age of a stored Playlist, one day */
	private static final long DAY_IN_MILLISECONDS = 86400000L;
	
	/** Action identifier for broadcast to notify that a Playlist has been loaded */
	private static String ACTION_BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	/** Action identifier for broadcast to notify that a Playlist was unable to be loaded */
	private static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	/** Extras identifier for the status case from PlaylistStatus enum */
	private static String EXTRA_STATUS = extraPrefix + "STATUS";
	/** Extras identifier for the playlistId of the associated Playlist */
	private static String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	
	/** Action identifier for broadcast to notify that a Playlist has been expanded */
	private static String ACTION_BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	
	/** Action identifier for broadcast to notify that a Playlist has been saved */
	private static String ACTION_BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	
	/** Action identifier for broadcast to notify that an operation failed or was cancelled */
	private static String ACTION_BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	/** Extras identifier for the filename of the associated Playlist */
	private static String EXTRA_FILENAME = extraPrefix + "FILENAME";
	/** Extras identifier for the maximum age of a stored Playlist that may still be used */
	private static String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	/** Extras identifiers for the string array resources used when expanding */
	private static String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	/**
	 * Each resource id defaults to 0 when absent, and getStringArray(0) throws
	 * Resources.NotFoundException, so callers must supply all four.
	 */
	private static String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	/** Extras identifier for whether the expanded Playlist should be saved afterwards */
	private static String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	
	/** Action identifier for load operations */
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    /** Action identifier for expand operations */
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    /** Action identifier for save operations */
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    /** Action identifier for cancel operations */
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    
    /** A memoized referential copy of the most-recently-known Playlist object, allows classes using this service to access it. */
    static private Playlist currentPlaylist;
    
    /** Sets the referential copy of the most-recently-known Playlist object, memoized for access by classes using this service */
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    /** Gets the referential copy of the most-recently-known Playlist object, memoized for access by classes using this service */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /** A memoized referential copy of the most-recently-referenced PlaylistStore object, allows us to cancel if requested */
    private volatile PlaylistStore playlistLoader;
    
    /** A memoized referential copy of the most-recently-referenced PlaylistExpander object, allows us to cancel if requested */
    private volatile PlaylistExpander playlistExpander;
    
    /** Flag used to signal whether any outstanding work should be cancelled or unstarted work cancelled, an unthreaded alternative to Thread.interrupt() */
    private volatile boolean cancelled;

	/** Manager that allows us to send local broadcasts with implicit Intents as well as register to receive local broadcasts with implicit Intents */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Some actions take too long, and we want to allow other parts of the application know what we are doing */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * IntentService requires a no-argument constructor; the name is used for the worker thread.
     */
    public Audioplayer_1612976463_799528b782_PlaylistManager() {
        super("Audioplayer_1612976463_799528b782_PlaylistManager");
   }

	/** Called when the Service is created.  See {@link Service#onCreate()} for details. */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/** Called when the Service is destroyed.  See {@link Service#onDestroy()} for details. */
	@Override
	public void onDestroy() {
		
		// If loading has started but not finished, setting state is enough to cause it to abort loading
		if (status != PlaylistStatus.SAVING) {
			// Skipped while saving so that a save in progress is not cut off by destroying the
			// service.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoadState.CANCELLED;
			}
		}
		
		// If expanding has started but not finished, cancel it
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
		}
		
		// All done
		super.onDestroy();
	}
    
    /** @see android.app.IntentService#onStartCommand(Intent, int, int) */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    	
        if (intent != null) {
        	// CANCEL is intercepted here on the calling thread, because onHandleIntent only runs
        	// after queued work finishes and would be too late to interrupt it.
        	if (ACTION_CANCEL.equals(intent.getAction())) {
        		// Stays true for the life of this instance, so every later LOAD or EXPAND handled
        		// before the service stops is also treated as cancelled.
        		cancelled = true;
        		if (playlistLoader != null) { // May not have been created, if not, no need to cancel
        			playlistLoader.state = LoadState.CANCELLED;
        		}
        		if (playlistExpander != null) { // May not have been created, if not, no need to cancel
        			playlistExpander.cancel();
        		}
        		// Stops the service once the current intent finishes; the CANCEL intent itself
        		// still gets queued below but matches no branch in onHandleIntent.
        		stopSelf();
        	}
        }
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
	/**
     * Creates an Intent that starts this service to load the given file,
     * regardless of the age of the stored Playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612976463_799528b782_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 or less makes loadPlaylist accept the stored Playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {            	
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored Playlist older than one day is treated as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
            	// A null or empty filename falls through to ERROR_LOADING below.
            	if (filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// cancelled or interrupted
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        				return;
            		}
            		
            		// non-null, returned playlist
	                if (playlist != null) {
	                	
	                	if (playlist != null) {
		                	// Broadcast that the playlist is ready to use and what the playlistId is
		                	Intent myIntent = new Intent();
		                	myIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before broadcasting so receivers calling
							// getCurrentPlaylist() see the new Playlist.
							currentPlaylist = playlist;
							myIntent.putExtra(EXTRA_FILENAME, filename);
		                	myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(myIntent);
	                	}
	        			return;
	        		}
	                else {
	                	Intent myIntent = new Intent();
	                	myIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, letting receivers tell these apart.
						myIntent.putExtra(EXTRA_STATUS, status.name());
						myIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastManager.sendBroadcast(myIntent);

	        			return;
	                }
            	}
	
            	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
            }
            else if (ACTION_EXPAND.equals(action)) {
             	setStatus(PlaylistStatus.EXPANDING);
             	
             	// currentPlaylist is static and may be replaced by another thread while expanding
             	// runs.
             	Playlist playlist = currentPlaylist; // save reference in so it isn't lost partway through
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
                final String playlistId = playlist.id;
            	
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename (null) passes this test; savePlaylist rejects null and then
                // reports ERROR_SAVING.
                final boolean saveOnCompletion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
                Playlist expandedPlaylist = null;
            	// cancelled
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
        		}
        		else if (playlist != null) {
        			final Resources resources = getResources();
        			if (resources != null) {
        				playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
        				if (playlistExpander != null) {
                			final String[] fileIdsArray = resources.getStringArray(filesResId);
                			final String[] titlesArray = resources.getStringArray(titlesResId);
                			final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                			final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                			                			
                			// copy values from the current playlist
                			playlistExpander.description = playlist.description;
                			playlistExpander.imageUrl = playlist.imageUrl;
                			playlistExpander.author = playlist.author;
                			
            				expandedPlaylist = playlistExpander.expand(fileIdsArray, titlesArray, descriptionsArray, trackTypesArray).build();
        				}
        			}
        		}
            	
             	// cancelled or interrupted
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
        		}
        		
            	// non-null playlist's
                if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                	if (expandedPlaylist != null) {
	                	// Broadcast that the playlist is ready to use and what the playlistId is
	                	Intent myIntent = new Intent();
	                	myIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting so receivers reading getCurrentPlaylist()
						// get the expanded Playlist.
						currentPlaylist = expandedPlaylist;
	                	myIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        			broadcastManager.sendBroadcast(myIntent);	                	
                	}
        			
        			// Runs on this same worker thread, so the save finishes before the next queued
        			// intent is handled.
        			if (saveOnCompletion) { // save here instead of sending a SAVE intent
        				savePlaylist(expandedPlaylist, filename);
        			}
        			return;
            	}
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
                }
              	
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses whatever currentPlaylist holds when this intent is handled; null gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

	/* Begin Helper Methods */
    
 	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
 		Playlist playlist = null; // assume failure to load from storage until it's demonstrated otherwise
 		playlistLoader = new PlaylistStore();
 		if (playlistLoader == null) {}
 		else {
 			try {
	 			// Taken before loading so the time spent reading the file is not counted in the
	 			// age.
	 			final long now = System.currentTimeMillis(); 
        		playlistLoader.load(this, filename);
        		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        			// Cancelled or not a valid Playlist
        			if (playlistLoader.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		}
        		else {
	       			// Example: saved 90,000,000 ms ago with the default max of 86,400,000 ms, the
	       			// Playlist is STALE and null is returned.
	       			final long playlistAgeMillisecs = now - playlistLoader.updateTimeMillis;
	       			if (maxAgeMillisecs <= 0) {
	       				playlist = playlistLoader.getPlaylist(this);
	       				setStatus(PlaylistStatus.FRESH);
	       				AudioService.onPlaylistLoaded(playlist);
	       			}
	       			else if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs) {
	       				setStatus(PlaylistStatus.STALE);
	       			} else
	       			{
	       				playlist = playlistLoader.getPlaylist(this);
	       				setStatus(PlaylistStatus.FRESH);
		       			AudioService.onPlaylistLoaded(playlist);
	       			}
        		}
        		
     		} catch (FileNotFoundException e1) {
     			// Must come before the IOException catch, since FileNotFoundException is a
     			// subclass of it.
     			setStatus(PlaylistStatus.NOT_FOUND);
     		} catch (IOException e1) {
     			e1.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
     		}
     		
     		return playlist;
 		}
 		return playlist;
	}
 	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the field so onDestroy and CANCEL act on this saver, not an earlier loader.
        	playlistLoader = new PlaylistStore(playlistToSave);
     		if (playlistLoader == null) {
     			return;
     		}
     		else {
         		try {
            		playlistLoader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				return;
         		} catch (IOException e) {
         			e.printStackTrace();
         		}
     		}
        }
    	// Reached for invalid arguments and for a failed save alike.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Persisted so other components can read the status through getStatus() without binding to
     * this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatusPreference("STATUS", newStatus);
    }
    
	/* Begin SharedPreferences methods */
    private void saveStatusPreference(String key, PlaylistStatus value) {
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
   		if (sharedPrefs == null) {}
   		else {
        	SharedPreferences.Editor prefEditor = sharedPrefs.edit(); 
       		if (prefEditor == null) {}
       		else {
       			prefEditor.putString(key, value.name());
       			// commit() writes synchronously, so the status is on disk before the following
       			// broadcast.
       			prefEditor.commit();
       		}   			
   		}
    }
	
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs == null) {}
    	else {
    		if (sharedPrefs.contains("STATUS")) {
    			// valueOf throws IllegalArgumentException if the stored name no longer matches a
    			// PlaylistStatus constant.
    			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	       	}
    	}
    	
    	return result;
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
    
	private void broadcastPlaylistSaved(String filename) {
    	Intent myIntent = new Intent();
    	myIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	myIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(myIntent);
	}
	
	/**
	 * Extras are added only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent myIntent = new Intent();
    	myIntent.setAction(ACTION_BROADCAST_ERROR);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
        	myIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
        	myIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(myIntent);
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}	
	
}
