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
 * An {@link IntentService} subclass for handling asynchronous loading/expanding/saving playlist tasks
 */
public class Audioplayer_1612986803_e391328446_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.alderix.mus2b.devapp.Audioplayer_1612986803_e391328446.PlaylistManager.";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String EXTRA_PREFIX = "com.alderix.mus2b.devapp.PlaylistManager.extra.";
  private static final String PREFS_NAME = "com.alderix.mus2b.devapp.Audioplayer_1612986803_e391328446.PlaylistManager";

  // Local broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  // Actions for intents
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Extras
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // One day

  // Broadcast manager is used for sending local broadcasts from the service
  private LocalBroadcastManager broadcastManager;

  // Updated from multiple threads
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The current Playlist - a global store that threads will have access to
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(Playlist newPlaylist) {currentPlaylist = newPlaylist;}
  static Playlist getCurrentPlaylist() {return currentPlaylist;}

  public Audioplayer_1612986803_e391328446_PlaylistManager()
  {
    super("Audioplayer_1612986803_e391328446_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // The broadcast manager is used for sending local broadcasts from the service
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Pending or running loads are cancelled on destroy, but a store that is saving is left to
    // finish so the file is not left half written.
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) // Don't cancel save while it's in progress
      playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel must act here rather than in onHandleIntent, because IntentService queues intents and
    // a cancel handled there would only run after the work it should stop.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (playlistStore != null)
        playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    // Calling super still queues the intent, so onHandleIntent later sees ACTION_CANCEL and
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /*
   * Handle the various intents received
   *
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) // Load playlist request
      {
        updateStatus(PlaylistStatus.LOADING);

        // Extract the required parameters from the intent
        final String filename = intent.getStringExtra(EXTRA_FILENAME); // Filesystem filename the playlist is being loaded from
        long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // Max age of saved playlist before it is stale

        if ((filename == null) || "".equals(filename))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);
        // Cancellation is checked after loading returns, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist came back.
        if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) { // Cancel request?
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } else if (loadedPlaylist != null) {
          if (loadedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced only on a successful, uncancelled load,
            // before listeners hear of it.
            currentPlaylist = loadedPlaylist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
          // so receivers can tell why nothing loaded.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if (ACTION_EXPAND.equals(action)) // Expand playlist request
      {
        updateStatus(PlaylistStatus.EXPANDING);

        // Extract the required parameters from the intent
        final Playlist origPlaylist = Audioplayer_1612986803_e391328446_PlaylistManager.getCurrentPlaylist();
        if (origPlaylist == null) {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = origPlaylist.id;
        // A missing resource id arrives as 0, and getStringArray(0) throws rather than returning
        // an empty array.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME); // Playlist filename to save expanded playlist to
        // A null filename still passes this check, but savePlaylist rejects null and broadcasts a
        // save error.
        final boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist expandedplaylist = null;

        if (cancelled) {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, origPlaylist.id);
          return;
        } else if (origPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
            if (playlistExpander != null) {
              String[] urls = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descs = resources.getStringArray(descResId);
              String[] types = resources.getStringArray(typesResId);
              playlistExpander.link = origPlaylist.link;
              playlistExpander.imageUrl = origPlaylist.imageUrl;
              expandedplaylist = playlistExpander.expand(urls, titles, descs, types).build();
            }
          }
        }
        // The expander can be cancelled from onStartCommand on another thread while expand runs,
        // so this is checked after it returns.
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (expandedplaylist != null) {
          updateStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedplaylist);
          if (expandedplaylist != null) { // Broadcast that the playlist has been expanded
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast, so receivers
            // that read getCurrentPlaylist see it.
            currentPlaylist = expandedplaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedplaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          if (saveExpandedPlaylist) { // Do we want to also save the expanded playlist?
            savePlaylist(expandedplaylist, filename);
          }
      } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) // Save playlist request
      {
        updateStatus(PlaylistStatus.SAVING);

        // A null current playlist or a null or empty filename ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(Audioplayer_1612986803_e391328446_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        ; // Cancelling is handled in onStartCommand
      }
    }
  }


  /**
   * Handle logic for loading a playlist
   *
   * @param filename The filename to load the playlist from
   * @param maxPlaylistAge The maximum age of the playlist, in milliseconds, before it is considered stale
   */
  private Playlist loadPlaylist(final String filename, long maxPlaylistAge)
  {
    Playlist loadedPlaylist = null;
    // Kept in a volatile field so onStartCommand and onDestroy can cancel it from other threads.
    playlistStore = new Playlist.PlaylistStore();

    if (playlistStore != null)
    {
      try {
        // Age is measured from before loading, so time spent reading the file does not count
        // towards staleness.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);

        if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
          // Cancelled loads leave the status as it was, failed ones set ERROR_LOADING, and both
          // return null.
          if (playlistStore.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
        } else { // If it's a fresh playlist, get it, otherwise mark it as stale
          long age = now - playlistStore.updateTimeMillis;
          // A negative age means the file claims a modification time in the future and is treated
          // as stale too. With the default of 86400000 ms, a file saved 25 hours ago gives an age
          // of 90000000 and is stale.
          if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge))) { // A max age of 0 disables the staleness check
            updateStatus(PlaylistStatus.STALE);
          } else {
            loadedPlaylist = playlistStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }


  private void savePlaylist(final Playlist playlistToSave, final String filename)
  {
    if ((playlistToSave != null) && (filename != null) && ("".equals(filename) == false))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Replacing the field means a later cancel targets this save store rather than any earlier
      // load store.
      playlistStore = new Playlist.PlaylistStore(playlistToSave); // Create a store to save to
      if (playlistStore != null) // Valid store object?
      {
        try {
          playlistStore.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Every path that does not return early, including bad arguments and I/O failure, ends here.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Any time the status of this service is modified, use this method so the status can be queried to update the UI etc.
   */
  private void updateStatus(PlaylistStatus status)
  {
    this.status = status;
    // Status is also written to preferences so other components can query it through
    // loadStatusPreference without binding to the service.
    saveStatusPreference("STATUS", status); // Commit the status when it changes
  }

  /**
   * Commit the playlist status to shared preferences
   */
  private void saveStatusPreference(String setting, PlaylistStatus status)
  {
    SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (playlistPrefs != null)
    {
      SharedPreferences.Editor editor = playlistPrefs.edit();
      if (editor != null) {
        editor.putString(setting, status.name());
        // commit writes synchronously, so the stored status is current before the next step of the
        // worker thread.
        editor.commit();
      }
    }
  }
  static PlaylistStatus loadStatusPreference(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((playlistPrefs != null) && playlistPrefs.contains("STATUS")) {
      // valueOf throws if the stored name is not a PlaylistStatus constant.
      status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  static boolean isExpanding(ContextWrapper context)
  {
   return loadStatusPreference(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = loadStatusPreference(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = loadStatusPreference(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  // Create an intent that asks this service to load a playlist file, with no maximum age
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent(Audioplayer_1612986803_e391328446_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1612986803_e391328446_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Send a broadcast that the playlist was saved to the given file
   *
   * @param filename The file the playlist was saved to
   */
  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Send an error notification with the current status
   *
   * @param filename The playlist filename, or null
   * @param playlistId The ID of playlist, or null
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is sent so receivers can tell cancellation from failure.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  // Prefix of the actions and broadcasts of this service
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

}
