/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-process local broadcasts. Callers start a load with
 * createLoadIntent; EXPAND then fills the static currentPlaylist from string-array resources, and
 * SAVE writes that playlist to a file, so both depend on a playlist set earlier. Every status
 * change goes through setStatus, which updates the volatile status field and also writes a copy to
 * private SharedPreferences, where the static getStatus helpers can read it from any context.
 * Cancel requests are handled on the main thread in onStartCommand, which flags the running store
 * or expander and stops the service.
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

public class Audioplayer_1612986928_1aa9037ab2_PlaylistManager
        extends IntentService {

    /**
     * Actions sent to the service and broadcast actions sent by it both start with this prefix;
     * broadcasts add "broadcast." after it.
     */
    private static final String ACTION_PREFIX =
            "com.alderix.mus2b.devapp.Audioplayer_1612986928_1aa9037ab2.PlaylistManager.";
    private static final String ACTION_LOAD =
    			ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
    			ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
    			ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
    			ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_RESPONSE_PREFIX =
    			ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR =
    			BROADCAST_RESPONSE_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
    			BROADCAST_RESPONSE_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    			BROADCAST_RESPONSE_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
                BROADCAST_RESPONSE_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    			BROADCAST_RESPONSE_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras use their own prefix, which leaves out the class-name part used by the actions.
     */
    private static final String EXTRA_PREFIX =
            "com.alderix.mus2b.devapp.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
    			EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
    			EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
    			EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    			EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Package-visible so receivers can read the status name that the error and not-loaded
     * broadcasts carry.
     */
    static final String EXTRA_STATUS =
    			EXTRA_PREFIX + "STATUS";

    /**
     * Name of the private preferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME =
            "com.alderix.mus2b.devapp.Audioplayer_1612986928_1aa9037ab2.PlaylistManager";


	/**
	 * Static, so it is shared by every instance of the service and by any code that calls the
	 * accessors, whether or not the service is running.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel request and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to the superclass names the IntentService worker thread.
	 */
	public Audioplayer_1612986928_1aa9037ab2_PlaylistManager() {
        super("Audioplayer_1612986928_1aa9037ab2_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// a running load is only stopped when no save is in progress
    	if (status != PlaylistStatus.SAVING) {
	    	// The save path also stores into the store field, so during SAVING this is the store
	    	// that is writing.
	    	if (store != null && (store.isPending() || store.isRunning()))
	    		store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent,
    						  final int flags,
    						  final int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	// Cancel is handled here, before the intent is queued, because onHandleIntent handles
	    	// one intent at a time and a cancel waiting in that queue would arrive only after the
	    	// load or expand it is meant to stop.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (store != null)
	    			store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
				this.stopSelf();
			}
    	}
    	// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename =
                		intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename ends the load at once with ERROR_LOADING, and no
                // store is created.
                if (filename == null || filename.equals("")) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist playlist = load(filename, maxAgeMillis);
                	// Cancellation is checked before the result, so a load stopped partway reports
                	// CANCELLED_LOADING even if it returned a playlist.
                	if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else if (playlist != null) {
	                	if (playlist != null) {
	                		final Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The loaded playlist becomes the shared current playlist before the
	                        // broadcast is sent, so receivers can read it through
	                        // getCurrentPlaylist.
	                        Audioplayer_1612986928_1aa9037ab2_PlaylistManager.setCurrentPlaylist(playlist);
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                	}
                	} else {
                		final Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // load has already set the cause (NOT_FOUND, STALE or ERROR_LOADING), and
                        // this sends it to the receivers.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist that is current when the intent is handled; if
            	// there is none, the outer else reports ERROR_EXPANDING.
            	final Playlist playlist = currentPlaylist;
            	String id = null;
            	Playlist expandedPlaylist = null;
            	if (playlist != null) {
            		id = playlist.id;
	                // A missing resource id defaults to 0, which getStringArray will not resolve.
	                final int filesResId =
	                		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId =
	                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId =
	                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId =
	                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	 	            final String filename =
	                		intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and save then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
    	            		(!"".equals(filename))
    	            		? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
    	            		: false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
		                final Resources r = getResources();
		                if (r != null) {
		                	// A new expander is stored in the field before expand runs, so a
		                	// cancel request on the main thread can reach it.
		                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                	if (expander != null) {
			                	final String
			                		files[] = r.getStringArray(filesResId),
			                		titles[] = r.getStringArray(titlesResId),
			                		descriptions[] = r.getStringArray(descriptionsResId);
	                            final String
				                    trackTypesStrings[] = r.getStringArray(trackTypesResId);
				                expandedPlaylist = expander
	                            	.expand(files, titles, descriptions, trackTypesStrings)
	                            	.build();
		                	}
	                	}
                	}
                	// The expander is checked for cancellation before the result, so a cancelled
                	// run is reported even if build returned a playlist.
                	if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       	broadcastError(null, id);
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before it replaces the
                        // current playlist and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                		if (expandedPlaylist != null) {
			                final Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                Audioplayer_1612986928_1aa9037ab2_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                broadcastManager.sendBroadcast(broadcast);
                		}
                    	// Saving runs on this same worker thread, so EXPANDED is followed by
                    	// SAVING and then by SAVED or ERROR_SAVING, each with its own broadcast.
                    	if (saveAfterExpanding)
                    		this.save(expandedPlaylist, filename);
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                       	broadcastError(null, id);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current when the intent is handled; save reports an
            	// error if it is null.
            	setStatus(PlaylistStatus.SAVING);
            	save(Audioplayer_1612986928_1aa9037ab2_PlaylistManager.getCurrentPlaylist(),
            		intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a missing, failed, cancelled or stale file; status holds the reason, which
     * onHandleIntent puts in the broadcast.
     */
    private Playlist load(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before the file is read, so the time spent loading does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// A failed load sets ERROR_LOADING here, and the next check then returns null for
				// it together with a cancelled load.
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// loading may have been cancelled meanwhile
				if (store.isCancelled() || store.hasFailed())
					return null;
				// Example: with maxAgeMillis 86,400,000 and an update 90,000,000 ms before now,
				// the age is over the limit and the result is STALE; an update time later than now
				// gives a negative age, which is STALE as well.
				final long ageMillis = now - store.updateTimeMillis;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
			    	return null;
				}
				// AudioService is told about the playlist only after FRESH is set; onHandleIntent
				// sets it as current afterwards.
				playlist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
	        	AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename, and broadcasts either SAVED or an
     * error with ERROR_SAVING.
     */
    private void save(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// The new store replaces any store left from loading, which is why onDestroy checks
        	// for SAVING before cancelling it.
        	store = new Playlist.PlaylistStore(playlist);
    		if (store != null) {
    			try {
    				store.save(this, filename);
    			} catch (final IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    				return;
    			}
    		} else {
    			return;
    		}
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	// Reached only after store.save returns without an IOException.
    	setStatus(PlaylistStatus.SAVED);
    	broadcastSaved(filename);
    }

	/**
	 * Every status change comes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
    	storeStatus("STATUS", newStatus);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences prefs =
    		this.getSharedPreferences(
    			Audioplayer_1612986928_1aa9037ab2_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes before it returns, so the status is on disk by the time setStatus
        		// returns.
        		editor.commit();
        	}
    	}
	}

	/**
	 * Reads the status from preferences, not from a service instance, so it works from any context
	 * in the app; it returns UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs =
        		contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
            status =
          		  PlaylistStatus.valueOf(
            			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers compare only the last written status, so a service that was stopped while
	 * LOADING still reads as loading until the next status is written.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit intent that targets this service class.
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
    	final Intent intent =
        		new Intent(Audioplayer_1612986928_1aa9037ab2_PlaylistManager.ACTION_LOAD,
                		   null,
                		   context,
                		   Audioplayer_1612986928_1aa9037ab2_PlaylistManager.class);
    	intent.putExtra(Audioplayer_1612986928_1aa9037ab2_PlaylistManager.EXTRA_FILENAME, filename);
    	// a max age of 0 disables the staleness check
    	intent.putExtra(Audioplayer_1612986928_1aa9037ab2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The error broadcast always carries the current status name, and adds the filename and
	 * playlist id only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcast);
	}

}
