/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, driven by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll progress through
 * getStatus and the is... helpers without binding to the service. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist also
 * becomes the static current playlist, which EXPAND and SAVE read. CANCEL is intercepted on the
 * main thread so it can stop work already under way.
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

public class Audioplayer_1612986754_557149f180_PlaylistManager extends IntentService {
	private static final String PACKAGE_KEY =
			"com.alderix.mus2b.devapp.Audioplayer_1612986754_557149f180.PlaylistManager";

	/**
	 * Every action and broadcast name built here starts with this prefix, so receivers can match
	 * on it; the extra keys below use a different prefix.
	 */
	private static final String ACTION_PREFIX = PACKAGE_KEY + ".";

	private static final String ACTION_LOAD =
			PACKAGE_KEY + ".action.LOAD";

	private static final String ACTION_EXPAND =
			PACKAGE_KEY + ".action.EXPAND";

	private static final String ACTION_SAVE =
			PACKAGE_KEY + ".action.SAVE";

	private static final String ACTION_CANCEL =
			PACKAGE_KEY + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_KEY + ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_KEY + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_KEY + ".broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_KEY + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
			PACKAGE_KEY + ".broadcast.ERROR";

	private static final String PARAM_FILENAME =
			"com.alderix.mus2b.devapp.PlaylistManager.extra.FILENAME";

	private static final String PARAM_FILES_RES_ID =
			"com.alderix.mus2b.devapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID =
			"com.alderix.mus2b.devapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID =
			"com.alderix.mus2b.devapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID =
			"com.alderix.mus2b.devapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Maximum playlist age for LOAD; zero or less accepts any age.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS =
			"com.alderix.mus2b.devapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PARAM_PLAYLIST_ID = "com.alderix.mus2b.devapp.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PARAM_STATUS = "com.alderix.mus2b.devapp.PlaylistManager.extra.STATUS";

	/**
	 * Honoured only when the EXPAND intent's filename is not empty; the expanded playlist is then
	 * written to that file.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.alderix.mus2b.devapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it holds whichever store was created last.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and checked by LOAD and before EXPAND.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the value persisted by setStatus; the broadcast helpers send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each short service run and is reachable from the package's static
	 * accessors; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

    /**
     * The name labels the IntentService worker thread.
     */
    public Audioplayer_1612986754_557149f180_PlaylistManager() {
        super("Audioplayer_1612986754_557149f180_PlaylistManager");
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**Replaces the current playlist.*/
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**Returns the current playlist, or null if none has been set.*/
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
        // A store used for saving is left alone while status is SAVING, so stopping the service
        // does not mark a write cancelled; a pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL can
            // flag the store and expander the worker is using now instead of waiting behind them
            // in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
						intent.getStringExtra(PARAM_FILENAME);
                // Defaults to 86400000 ms, i.e. 24 hours, when the extra is absent;
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillisecs =
						intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked even when a playlist came back, so a cancel wins over a
                // result and replaces whatever status loadPlaylist set.
                if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                } else {
                    // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status set inside
                    // loadPlaylist travels in the broadcast.
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so the whole expansion works on one playlist even if the static field
                // is replaced meanwhile.
                final Playlist original = currentPlaylist;

                String playlist_id = null;
                if (original != null) {
					playlist_id = original.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

                // Each id must name a string-array resource; the four arrays are passed to expand
                // together.
                final int fileSetId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titleSetId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descriptionSetId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeSetId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A null filename is not equal to the empty string, so it can still set this flag;
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // Only the service flag is checked before expanding; a cancel that arrives during
                // expand shows up through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
                } else {
                    if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so CANCEL and onDestroy can
                            // reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(original.id,
									original.title);
                            if (expander != null) {
                                String[] files =
										resources.getStringArray(fileSetId);
                                String[] titles =
										resources.getStringArray(titleSetId);
                                String[] descriptions =
										resources.getStringArray(descriptionSetId);
                                String[] trackTypes =
										resources.getStringArray(trackTypeSetId);

                                playlist = expander.expand(files, titles, descriptions,
										trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A cancel during expand takes priority over any playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// The audio service is notified before listeners get the broadcast, and
					// broadcastExpanded makes the result the current playlist.
					AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast and moves status on to SAVING, then
                        // SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever playlist is current; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename =
						intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Extracts a playlist from the given file for the given maximum age.
	 * @param filename The filename of the playlist.
	 * @param maxAgeMillisecs The maximum allowable age of the playlist as milliseconds elapsed since
	 *                        its creation. Any value less that or equal to zero is interpreted as an
	 *                        infinitely large value.
	 * @return The extracted playlist, or null if a playlist could not be extracted.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Time is taken before loading. Example: update time 1000, current 5000 and a
				// limit of 3000 give age 4000, which is STALE; a limit of 0 would accept it.
				final long current = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here, leaving LOADING for onHandleIntent to
				// replace with CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long age = current - loader.updateTimeMillis;
					// A negative age, meaning an update time later than the request, counts as
					// stale unless the limit is disabled.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this clause must come first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

        return playlist;
    }

    /**
     * Rejects a null playlist or a missing or empty filename, then wraps the playlist in a new
     * store and writes it. It ends in SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast. The store replaces the loader field, and onDestroy skips it while status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
				filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        } else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    }

	private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist changes only together with the broadcast, i.e. for a non-null
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(PARAM_FILENAME,
					filename);
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart by the status extra.
	 */
	private void broadcastNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS,
				this.status.name());
        broadcastIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlist_id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID,
					playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every transition goes through here, so the field and the stored value stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences =
				getSharedPreferences(PACKAGE_KEY, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor =
    				preferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the new status is stored before setStatus
    			// returns and before any broadcast that follows.
    			editor.commit();
    		}
    	}
	}

    /**
     * Reads the stored value, so it reports the last recorded status even after the service has
     * stopped; valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				context.getSharedPreferences(PACKAGE_KEY, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

    /**
     * Builds a LOAD request that accepts a playlist of any age, because a max age of 0 disables
     * the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null,
						context, Audioplayer_1612986754_557149f180_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
}
