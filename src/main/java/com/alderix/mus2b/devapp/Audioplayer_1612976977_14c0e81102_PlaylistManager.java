/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a stored file, rejects it when it is
 * older than a maximum age, and on success makes it the static current playlist. EXPAND builds a
 * new playlist from the current one plus four string-array resources, replaces the current
 * playlist and can then save it; SAVE writes the current playlist to a named file. Each step
 * records a PlaylistStatus both in a field and in a SharedPreferences file, so other components
 * can poll it through the static query methods. CANCEL is handled in onStartCommand, which flags
 * the running store or expander from the calling thread.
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

public class Audioplayer_1612976977_14c0e81102_PlaylistManager extends IntentService
{
	static final String TAG = "Audioplayer_1612976977_14c0e81102_PlaylistManager";
	
    private static final String PACKAGE_NAME = "com.alderix.mus2b.devapp";
    
    /**
     * Ends with a dot, so each constant below is the prefix plus a suffix; PREF_FILE strips that
     * trailing dot.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audioplayer_1612976977_14c0e81102.PlaylistManager.";
    
    /** Used to load a playlist file. */
    public	static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";

    /** Used to expand the current playlist. */
    public	static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
    
    /** Used to save current playlist. */
    public	static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
    
    /**
     * Acted on in onStartCommand rather than queued work, so it can reach an operation that is
     * already running on the worker thread.
     */
    public	static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Intent actions to be sent to receivers by broadcast.
     */
    public	static final String EVENT_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * EVENT_NOT_LOADED carries the status that explains why, such as NOT_FOUND, STALE or
     * ERROR_LOADING.
     */
    public	static final String EVENT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public	static final String EVENT_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public	static final String EVENT_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public	static final String EVENT_ERROR		= ACTION_PREFIX + "broadcast.ERROR";
    
    static final String EXTRA_FILENAME			= PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID		= PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID		= PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID	= PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID	= PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID			= PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS				= PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING	= PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS		= PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Gives the name "com.alderix.mus2b.devapp.Audioplayer_1612976977_14c0e81102.PlaylistManager".
     */
    private static final String PREF_FILE = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );
    private static final String PREF_STATUS_NAME = "STATUS";
    
    /**
     * Static, so the playlist outlives each short-lived service instance and is shared with any
     * code calling the accessors below.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist( Playlist pl ) { currentPlaylist = pl; }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
	/** Latest status; replicated to SharedPreferences file. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set when a cancel request has been received. */
	private volatile boolean cancelled;

	/**
	 * One of these is being used by the current operation, if any.
	 */
	private volatile Playlist.PlaylistStore fileOperation;
	private volatile Playlist.PlaylistExpander expandTask;

    /** Broadcasts state of playlist events. */
	private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Must be set before any intent is handled, since every result is sent through it.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }
	
    /* Stop any operation that is still running. */
    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish, so a file is not abandoned half-written; a pending
    	// or running load is marked cancelled.
    	if( status != PlaylistStatus.SAVING && fileOperation != null && ( fileOperation.isPending() || fileOperation.isRunning() ) )
    	{
	    	fileOperation.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    	}
    	
    	if( expandTask != null && ( expandTask.isPending() || expandTask.isRunning() ) )
    		expandTask.cancel();
    	
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
    	if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
    	{
    		// Stays true for the rest of this service instance, so any LOAD or EXPAND still queued
    		// behind it is reported as cancelled.
    		cancelled = true;
    		if( fileOperation != null )
    			fileOperation.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    		if( expandTask != null )
    			expandTask.cancel();
    		stopSelf();
    	}
    	
    	// The cancel intent is still passed on and queued, but onHandleIntent matches no branch
    	// for it.
    	return super.onStartCommand( intent, flags, startId );
    }
    
    @Override
    protected void onHandleIntent( Intent intent )
    {
    	Intent msg;
    	
    	if( intent != null )
        {
    		final String action = intent.getAction();
    		if( ACTION_LOAD.equals( action ) )
    		{
    			setStatus( PlaylistStatus.LOADING );
    			String fileName = intent.getStringExtra( EXTRA_FILENAME );
    			// Defaults to 86400000 ms (one day) when the caller gives no age.
    			final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );	
    			
    			if( fileName == null || "".equals( fileName ) )
    			{
    			    setStatus( PlaylistStatus.ERROR_LOADING );
    			    broadcastError( fileName, null );
    			    
    			    return;
    			}
    			
    			final Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs );
    			// Checked before the null result, so a load cut short is reported as
    			// CANCELLED_LOADING instead of EVENT_NOT_LOADED.
    			if( cancelled || fileOperation != null && fileOperation.isCancelled() || expandTask != null && expandTask.isCancelled() )
    			{
    			    setStatus( PlaylistStatus.CANCELLED_LOADING );
    			    broadcastError( fileName, null );
    			    
    			    return;
    			}
    			else if( playlist == null )
    			{
    			    msg = new Intent();
    			    msg.setAction( EVENT_NOT_LOADED );
    			    msg.addCategory( Intent.CATEGORY_DEFAULT );
    			    msg.putExtra( EXTRA_STATUS, status.name() );
    			    msg.putExtra( EXTRA_FILENAME, fileName );
    			    broadcaster.sendBroadcast( msg );
    			    
    			    return;
    			}
    			
    			// Set before the broadcast, so receivers that read getCurrentPlaylist find the new
    			// playlist.
    			Audioplayer_1612976977_14c0e81102_PlaylistManager.currentPlaylist = playlist;
    			msg = new Intent();
    			msg.setAction( EVENT_LOADED );
    			msg.addCategory( Intent.CATEGORY_DEFAULT );
    			msg.putExtra( EXTRA_FILENAME, fileName );
    			msg.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
    			broadcaster.sendBroadcast( msg );
    		}
    		else if( ACTION_EXPAND.equals( action ) )
    		{
    			setStatus( PlaylistStatus.EXPANDING );
    			// Read once, so a concurrent setCurrentPlaylist does not change the source partway
    			// through the expansion.
    			final Playlist srcPlaylist = currentPlaylist;
    			Playlist dstPlaylist		= null;
    			String srcId;
    			int filesResId = 0, defaultTitlesResId = 0, defaultDescriptionsResId = 0, defaultTrackTypesResId = 0;
    			boolean saveAfterExpanding = false;
    			String dstFileName = null;
    			
    			if( srcPlaylist != null )
    			{
    				srcId = srcPlaylist.id;
    				filesResId			= intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
    				defaultTitlesResId		= intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
    				defaultDescriptionsResId= intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
    				defaultTrackTypesResId	= intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
    				dstFileName = intent.getStringExtra( EXTRA_FILENAME );
    				// A null file name passes this test, so a save can still be requested and
    				// savePlaylist then reports ERROR_SAVING.
    				saveAfterExpanding		= !"".equals( dstFileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
    			}
    			else
    			{
    			    setStatus( PlaylistStatus.ERROR_EXPANDING );
    			    broadcastError( null, null );
    			    
    			    return;
    			}
    			
    			if( cancelled )
    			{
    			    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    			    broadcastError( null, srcPlaylist.id );
    			    
    			    return;
    			}
    			else
    			if( srcPlaylist != null )
    			{
	    			Resources resources = getResources();
	    			if( resources != null )
	    			{
	        			String[] files = null, defaultTitles = null, defaultDescriptions = null, defaultTrackTypes = null;
		
		    			expandTask = new Playlist.PlaylistExpander( srcPlaylist.id, srcPlaylist.title );
		    			if( expandTask != null )
		    			{
		        			// Absent extras leave an id of 0; getStringArray throws
		        			// Resources.NotFoundException for an id that does not exist, so
		        			// callers must supply all four ids.
		        			files			= resources.getStringArray( filesResId );
		        			defaultTitles		= resources.getStringArray( defaultTitlesResId );
		        			defaultDescriptions	= resources.getStringArray( defaultDescriptionsResId );
		        			defaultTrackTypes	= resources.getStringArray( defaultTrackTypesResId );
		        			
		        			dstPlaylist = expandTask.expand( files, defaultTitles, defaultDescriptions, defaultTrackTypes ).build();
		    			}
	    			}
    			}

    			// A cancel that arrives while expand runs is seen here, after the expander
    			// returns.
    			if( expandTask != null && expandTask.isCancelled() )
    			{
    			    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    			    broadcastError( null, srcId );
    			    
    			    return;
    			}
    			else if( dstPlaylist != null )
    			{
    			    setStatus( PlaylistStatus.EXPANDED );
    			    
    			    // The service is told before the broadcast and before currentPlaylist is
    			    // replaced, and it gets the expanded playlist.
    			    AudioService.onPlaylistExpanded( dstPlaylist );
    			    
    			    if( dstPlaylist != null )
    			    {
    			        msg = new Intent();
    			        msg.setAction( EVENT_EXPANDED );
    			        msg.addCategory( Intent.CATEGORY_DEFAULT );
    			        currentPlaylist = dstPlaylist;
    			        msg.putExtra( EXTRA_PLAYLIST_ID, dstPlaylist.id );
    			        broadcaster.sendBroadcast( msg );
    			    }
    			    
    			    // Runs in this same worker call, so EVENT_EXPANDED is sent before EVENT_SAVED
    			    // or the save error.
    			    if( saveAfterExpanding )
    			        savePlaylist( dstPlaylist, dstFileName );
    			}
    			else
    			{
    			    setStatus( PlaylistStatus.ERROR_EXPANDING );
    			    broadcastError( null, srcId );
    			}
    		}
    		else if( ACTION_SAVE.equals( action ) )
    		{
    			setStatus( PlaylistStatus.SAVING );
    			final Playlist playlist = currentPlaylist;
    			final String fileName = intent.getStringExtra( EXTRA_FILENAME );
    			
			    savePlaylist( playlist, fileName );
    		}
        }
    }

    /**
     * Reads stored playlist file and updates current data accordingly.
     * 
     * @return Loaded playlist, or null if it is missing, stale or could not be read.
     */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs )
	{
		Playlist playlist;
		// Stored in the field before loading, so onStartCommand and onDestroy can mark this load
		// as cancelled while it runs.
		fileOperation = new Playlist.PlaylistStore();
		
		if( fileOperation == null ) return null;
		
		try
		{
			// Taken before the read, so the age is measured from the moment the load began.
			long dateMillisecs = System.currentTimeMillis();
			
			fileOperation.load( this, fileName );
    		
    		if( fileOperation.isCancelled() || fileOperation.hasFailed() )
    		{
    			playlist = null;
    			
    			if( fileOperation.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
    		}
    		else
    		{
	    		dateMillisecs -= fileOperation.updateTimeMillis;
	    		// Example: maxAge 86400000 and a file updated 90000000 ms ago gives 90000000 >
	    		// 86400000, so STALE; an update time in the future makes the age negative and is
	    		// also STALE; maxAge 0 skips both tests.
	    		if( 0 < maxAgeMillisecs && ( dateMillisecs < 0 || maxAgeMillisecs < dateMillisecs ) )
	    		{
	    			playlist = null;
	    			
	    			setStatus( PlaylistStatus.STALE );
	    		}
	    		else
	    		{
	        		playlist = fileOperation.getPlaylist( this );
	        		
	        		setStatus( PlaylistStatus.FRESH );
	        		
	        		// Only a fresh playlist reaches AudioService; stale, missing or failed loads
	        		// do not.
	        		AudioService.onPlaylistLoaded( playlist );
		    	}
    		}
    	}
		catch( FileNotFoundException ex )
		{
    		playlist = null;
    		
    		setStatus( PlaylistStatus.NOT_FOUND );
    	}
		catch( IOException ex )
		{
			ex.printStackTrace();
			
    		playlist = null;
    		
    		setStatus( PlaylistStatus.ERROR_LOADING );
    	}
		
		return playlist;
	}

    /**
     * Sets SAVING, then SAVED or ERROR_SAVING, and always ends with either EVENT_SAVED or
     * EVENT_ERROR.
     */
    private void savePlaylist( final Playlist playlist, final String fileName )
    {
        if( playlist == null || fileName == null || "".equals( fileName ) )
    	{
		    setStatus( PlaylistStatus.ERROR_SAVING );
		    broadcastError( fileName, null );
		    
		    return;
    	}
			    	    
	    setStatus( PlaylistStatus.SAVING );
	    
    	// Replaces any earlier load store in the field, so onDestroy sees this save and skips
    	// cancelling it.
    	fileOperation = new Playlist.PlaylistStore( playlist );

    	if( fileOperation == null ) return;
    	
    	try {
    	    fileOperation.save( this, fileName );
    	    
    	    setStatus( PlaylistStatus.SAVED );
    	    broadcastSaved( fileName );
    	    
    	    return;
    	}
    	catch( IOException ex )
    	{ ex.printStackTrace(); }
    	
	    setStatus( PlaylistStatus.ERROR_SAVING );
	    broadcastError( fileName, null );
    }
    
	/**
	 * Every status change goes through here, so the field and the stored copy stay in step;
	 * broadcastError reads the field, so the status must be set before it is called.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		
		storeStatus( PREF_STATUS_NAME, status );
	}
	
	private void storeStatus( String key, PlaylistStatus status )
	{
		SharedPreferences settings = getSharedPreferences( PREF_FILE, 0 );
    	SharedPreferences.Editor editor;
    	
    	if( settings != null && ( editor = settings.edit() ) != null )
    	{
    		editor.putString( key, status.name() );
    		// commit writes synchronously, so a getStatus call from another component right after
    		// sees the new value.
    		editor.commit();
    	}
	}
	
	/**
	 * Reads only the stored copy, so it works from any context without a running service and
	 * returns UNKNOWN when nothing has been saved yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences settings = context.getSharedPreferences( PREF_FILE, 0 );
    	if( settings != null && settings.contains( PREF_STATUS_NAME ) )
			status = PlaylistStatus.valueOf( settings.getString( PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name() ) );

		return status;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{ return getStatus( context ) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{ PlaylistStatus status = getStatus( context ); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{ PlaylistStatus status = getStatus( context ); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	
	/**
	 * Sets the maximum age to 0, which turns off the staleness check, so any readable file loads.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		Intent msg = new Intent( ACTION_LOAD, null, context, Audioplayer_1612976977_14c0e81102_PlaylistManager.class );
        msg.putExtra( Audioplayer_1612976977_14c0e81102_PlaylistManager.EXTRA_FILENAME, fileName );
        msg.putExtra( Audioplayer_1612976977_14c0e81102_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
	
		return msg;
	}
	
	private void broadcastSaved( String fileName )
	{
	    Intent msg = new Intent();
	    msg.setAction( EVENT_SAVED );
	    msg.addCategory( Intent.CATEGORY_DEFAULT );
	    msg.putExtra( EXTRA_FILENAME, fileName );
	    broadcaster.sendBroadcast( msg );
	}
	
    private void broadcastError( String fileName, String playlistId )
    {
        Intent msg = new Intent();
        msg.setAction( EVENT_ERROR );
        msg.addCategory( Intent.CATEGORY_DEFAULT );
        // Carries the status most recently set by setStatus, so receivers learn which stage failed
        // or was cancelled.
        msg.putExtra( EXTRA_STATUS, status.name() );
        if( fileName != null ) msg.putExtra( EXTRA_FILENAME, fileName );
        if( playlistId != null ) msg.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcaster.sendBroadcast( msg );
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    public Audioplayer_1612976977_14c0e81102_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super( TAG );
    }
}
