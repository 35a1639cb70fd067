/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistStore and rejects it when it is older than a maximum age. An expand builds a
 * full playlist from four string-array resources, and may then save it. The latest playlist lives
 * in a static field shared with other components, and every status change is also written to
 * shared preferences so other components can poll it. A cancel request arrives on the main thread
 * and flags the store, expander and a volatile flag that the worker checks after each long step.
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

public class Audioplayer_1612976649_557f378799_PlaylistManager
		extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can filter on it.
	 */
	private static final String ACTION_PREFIX =
		"com.alderix.mus2b.devapp.Audioplayer_1612976649_557f378799.PlaylistManager.";
	private static final String BROADCAST_SUFFIX = "broadcast.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + BROADCAST_SUFFIX;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	protected static final String EXTRA_PREFIX = "com.alderix.mus2b.devapp.PlaylistManager.extra.";

	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
		+ "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
		"TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
		"DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
		"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
		"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
		"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
		"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private LocalBroadcastManager broadcastManager;

	private static final String PREFS = "com.alderix.mus2b.devapp.Audioplayer_1612976649_557f378799.PlaylistManager";
	private static final String PREF_LOAD_STATE = "STATUS";

	/**
	 * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Shared by every caller through the static accessors, and replaced whenever a load or expand
	 * broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore store;
	/**
	 * Mirrors the last value written by setStatus, so onDestroy and the broadcast methods can read
	 * it without going through preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// A save in progress is left alone so its file is not marked cancelled when the service
		// stops; only a non-saving store is flagged.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null && (store.isPending() || store.isRunning()))
			{
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (store != null)
				{
					store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}

				if (builder != null)
				{
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day in milliseconds; createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist l = null;

				if (filename != null && !"".equals(filename))
				{
					l = loadPlaylist(filename, maxAge);

					// The load can end early because of any of three cancellation sources, so each
					// is checked before a result is reported.
					if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder
						.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						return;
					}
				}
				else
				{
					// A null or empty filename is treated as an error without touching the store.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				if (l != null)
				{
					broadcastLoaded(l, filename);
				}
				else
				{
					// Reached when the file is missing, stale or failed; the status set by
					// loadPlaylist travels in the broadcast so receivers can tell these apart.
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				Playlist p = null;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;

					// Missing resource ids default to 0 and are passed straight to getStringArray.
					int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set save is
					// true and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (builder != null)
							{
								String[] filenames = resources.getStringArray(resFilesId);
								String[] titles = resources.getStringArray(resTitlesId);
								String[] descriptions = resources.getStringArray(resDescriptionsId);
								String[] trackTypes = resources.getStringArray(resTrackTypesId);

								builder.description = playlist.description;

								// The four arrays are handed to the expander together, and its
								// description is copied from the current playlist before build.
								p = builder.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expanding because a cancel from onStartCommand can arrive
					// while expand runs.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast, and the broadcast also
						// makes p the current playlist before any save.
						AudioService.onPlaylistExpanded(p);

						broadcastExpanded(p);

						if (save)
						{
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final Playlist l = currentPlaylist;
				final String target = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(l, target);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist (String source, long maxAgeMillisecs)
	{
		Playlist l = null;

		store = new Playlist.PlaylistStore();
		if (store != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				store.load(this, source);

				if (!store.isCancelled() && !store.hasFailed())
				{
					// Example: stored 2 hours ago with a one-day limit gives age 7200000, under
					// 86400000, so the playlist is FRESH. An update time in the future gives a
					// negative age and is also treated as STALE. A limit of 0 or less skips the
					// check.
					long age = now - store.updateTimeMillis;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only the fresh path returns a playlist; every other path leaves l null.
						l = store.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(l);
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass and needs its own NOT_FOUND
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return l;
	}

	private void savePlaylist (Playlist l, String target)
	{
		// Any null playlist, or null or empty target, falls through to the error broadcast below.
		if (l != null && target != null && !"".equals(target))
		{
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistStore(l);
			if (store == null)
			{
				return;
			}

			try
			{
				store.save(this, target);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(target);

				// Returning here skips the shared error path that follows the try block.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(target, null);
	}

	private void setStatus (PlaylistStatus status)
	{
		// The field is written first so that a broadcast sent right after carries the new status
		// name.
		this.status = status;
		storeStatus(PREF_LOAD_STATE, status);
	}

	private void storeStatus (final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// Returned when the preference has never been written.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		if (prefs != null)
		{
			if (prefs.contains(PREF_LOAD_STATE))
			{
				stat = PlaylistStatus.valueOf(prefs.getString(PREF_LOAD_STATE,
					PlaylistStatus.UNKNOWN
					.name()));
			}
		}

		return stat;
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING is counted as loading as well as saving, so callers of either method see an
		// expansion in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent (Context context, String target)
	{
		// The max age is set to 0, so a load started from this intent never treats the file as
		// stale.
		Intent i = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1612976649_557f378799_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, target);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

// broadcasting code

	private void broadcastNotLoaded (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded (Playlist l, String filename)
	{
		if (l != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending so receivers reading getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = l;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, l.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded (Playlist l)
	{
		if (l != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = l;
			intent.putExtra(EXTRA_PLAYLIST_ID, l.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed or was cancelled; the filename and
		// playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1612976649_557f378799_PlaylistManager ()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1612976649_557f378799_PlaylistManager");
	}

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
}
