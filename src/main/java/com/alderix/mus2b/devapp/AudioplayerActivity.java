/*
 * The player screen. It starts and binds AudioCacheService and asks PlaylistManager to load the
 * saved playlist. If the answer is NOT_LOADED, it makes a new playlist current and asks for it to
 * be expanded from resource arrays and saved. A tapped track is resolved by AudioLoader, and the
 * listener's result leads to onAudioLoaded, which starts AudioService with the chosen path. While
 * the screen is resumed, a handler redraws the playback line each second. Each pause asks the
 * cache service to save, and cache broadcasts become toasts that name the track by its title.
 */
package com.alderix.mus2b.devapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays a tapped track, and on a long press shows
 * its info or downloads it for offline play.
 */
public class AudioplayerActivity extends Activity {
    /**
     * These are the private file names the playlist and the audio cache are saved under. The cache
     * name is sent to the service once it is connected.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String AUDIO_CACHE_FILE = "audio_cache";

    /**
     * Ids of the long-press menu items. onCreateContextMenu adds them and onContextItemSelected
     * switches on them.
     */
    static final int MENU_TRACK_INFO = 1;
    static final int MENU_DOWNLOAD = 2;
    static final int MENU_DELETE_DOWNLOAD = 3;

    /**
     * This is cleared before each play. While it is non-null, forceUpdatePlayerStateAndItem shows
     * it in place of the now-playing line.
     */
    String lastErrorMessage;
    /**
     * These fields are read by onCreateDialog when it builds dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean trackInfoShown;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is used, so removeCallbacks in onPause finds the copy that
     * updatePeriodically posted.
     */
    private final Runnable updater = this::updatePeriodically;
    /**
     * listTracks replaces this with the playlist's list. Taps and menu positions index into it, so
     * it has to match the adapter's order.
     */
    List<AudioItem> tracks = new ArrayList<>();
    private AudioLoader audioLoader;
    /**
     * Null until the service connects and again after it disconnects. Each use in this class
     * checks for null or passes it to AudioLoader, which checks as well.
     */
    private AudioCacheControl audioCache;
    private LocalBroadcastManager localBroadcastManager;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast without a check. The screen then names the cache file it works
            // with before any download is asked for through it.
            AudioplayerActivity.this.audioCache = ((ServiceBinder<AudioCacheControl>) service).getService();
            AudioplayerActivity.this.audioCache.setCurrentFile(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioplayerActivity.this.audioCache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // NOT_LOADED answers the load request; a fresh playlist built from resources then
            // takes the place of the saved one.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Both answers show the current playlist, so a loaded and an expanded playlist
                // appear the same way.
                listTracks(PlaylistManager.getCurrentPlaylist());
            } else if ("com.alderix.mus2b.devapp.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // titleOf turns the broadcast's URL back into a track title for the toast.
                toast(getString(R.string.downloaded, titleOf(intent)));
            } else if ("com.alderix.mus2b.devapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                toast(getString(R.string.already_downloaded, titleOf(intent)));
            } else if ("com.alderix.mus2b.devapp.AudioCache.broadcast.DELETED".equals(action)) {
                toast(getString(R.string.download_deleted, titleOf(intent)));
            } else if ("com.alderix.mus2b.devapp.AudioCache.broadcast.ERROR".equals(action)) {
                // A failed delete names its file in ERROR_MESSAGE, a failed download gives its
                // reason in FILE; other cache errors carry neither.
                final String message = intent.getStringExtra("com.alderix.mus2b.devapp.extra.ERROR_MESSAGE");
                // ERROR_MESSAGE wins when both extras are present. A missing or empty reason shows
                // no toast.
                final String reason = message != null ? message : intent.getStringExtra("com.alderix.mus2b.devapp.extra.FILE");
                if (reason != null && reason.length() > 0) {
                    toast(reason);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        this.audioLoader = new AudioLoader(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction("com.alderix.mus2b.devapp.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.alderix.mus2b.devapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.alderix.mus2b.devapp.AudioCache.broadcast.DELETED");
        filter.addAction("com.alderix.mus2b.devapp.AudioCache.broadcast.ERROR");
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists the category;
        // intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.localBroadcastManager.registerReceiver(this.receiver, filter);

        final ListView list = findViewById(R.id.tracks);
        // The position indexes tracks, which lines up with the adapter that listTracks built.
        list.setOnItemClickListener((parent, view, position, id) -> play(this.tracks.get(position)));
        registerForContextMenu(list);
        // The toggle goes through startService. AudioService ignores it unless a player exists and
        // a title is set.
        findViewById(R.id.play_pause).setOnClickListener(view ->
                startService(new Intent(AudioService.ACTION_TOGGLE, null, this, AudioService.class)));

        // Started as well as bound, so downloads go on when the screen is gone.
        startService(new Intent("com.alderix.mus2b.devapp.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        // The load is asked for after the bind is begun. Its answer comes back as one of the
        // playlist broadcasts registered above.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws at once. updatePeriodically then reposts itself each second.
        this.handler.post(this.updater);
    }

    @Override
    protected void onPause() {
        this.handler.removeCallbacks(this.updater);
        final Intent intent = new Intent("com.alderix.mus2b.devapp.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        // This is sent on every pause, with ONLY_IF_CHANGED set to true.
        intent.putExtra("com.alderix.mus2b.devapp.extra.ONLY_IF_CHANGED", true);
        startService(intent);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A playlist load still running when the screen goes is asked to cancel.
        if (PlaylistManager.isLoading(this)) {
            startService(new Intent(PlaylistManager.ACTION_CANCEL, null, this, PlaylistManager.class));
        }
        this.localBroadcastManager.unregisterReceiver(this.receiver);
        unbindService(this.audioCacheConnection);
        super.onDestroy();
    }

    private void expandPlaylist() {
        // An empty playlist with the resource id and title is made current before EXPAND is asked
        // for. The four resource arrays, the file name and the save flag go with the request.
        PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        final Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void listTracks(Playlist playlist) {
        // The titles are built in the same order, so row n of the view is tracks.get(n).
        this.tracks = playlist.tracks;
        final List<String> titles = new ArrayList<>();
        for (AudioItem track : this.tracks) {
            titles.add(track.title);
        }
        final ListView list = findViewById(R.id.tracks);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void play(AudioItem item) {
        // Cleared so that an earlier failure no longer hides the now-playing line.
        this.lastErrorMessage = null;
        // audioCache is null before the service connects. AudioLoader then skips the cache and
        // plays the URL if the device is online.
        this.audioLoader.load(item, this.audioCache, new TrackLoadListener(this, item));
    }

    void onAudioLoaded(AudioItem item, AudioResult result) {
        // The path is the cached file or the URL that AudioLoader chose. The title becomes
        // AudioService's now-playing text.
        final Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PATH, result.path);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Every track gets the same three items; whether one applies is settled only when it is
        // chosen.
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
        final AudioItem item = this.tracks.get(position);
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // A false from download, or a service that is not yet connected, is shown with the
                // offline-not-downloaded message.
                if (this.audioCache == null || !this.audioCache.download(item.path)) {
                    toast(getString(R.string.offline_not_downloaded));
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (this.audioCache != null) {
                    this.audioCache.deleteCache(item.path);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Dialog 3 shows while the track's file is read; the info of a track with no local file is
     * its title and path only.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Only a downloaded key has a local file to read tags from; for any other key the path
        // stays null.
        final String path = (this.audioCache != null && this.audioCache.isDownloaded(item.path))
                ? this.audioCache.getFilePath(item.path) : null;
        if (path == null) {
            this.handler.post(new NoTrackInfoRunnable(this, item));
            return;
        }
        final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
        // Reading the tags can be slow, so it runs on its own thread, and the results are posted
        // back to the main thread.
        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final TrackInfo info = new TrackInfo(
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                this.handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                this.handler.post(new TrackInfoFailedRunnable(this));
            } finally {
                try {
                    // release declares IOException on newer platform versions, so the call sits in
                    // its own try.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so the info text shows a blank rather than null.
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog that showTrackInfo shows while it reads. Dialog 2 below
        // is the info dialog.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(this.infoTitle)
                    .setMessage(getString(R.string.track_info_text, this.infoArtist, this.infoAlbum,
                            this.infoYear, this.infoGenre, this.infoComment, this.infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Made anew for each track, from the fields the info listeners fill in.
            dialog.setOnDismissListener(d -> {
                this.trackInfoShown = false;
                // removeDialog discards the Activity's cached copy, so the next showDialog(2)
                // builds the dialog again with the current fields.
                removeDialog(2);
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    void hideTrackControls() {
        findViewById(R.id.track_controls).setVisibility(View.GONE);
    }

    void showTrackControls() {
        findViewById(R.id.track_controls).setVisibility(View.VISIBLE);
    }

    /**
     * Shows what plays, or the last load error, and whether the button pauses or plays.
     */
    void forceUpdatePlayerStateAndItem() {
        final TextView nowPlaying = findViewById(R.id.now_playing);
        final String title = AudioService.getNowPlaying();
        // A load error takes precedence over the title. With neither, the line is cleared.
        if (this.lastErrorMessage != null) {
            nowPlaying.setText(this.lastErrorMessage);
        } else if (title != null) {
            // For example, a title of Intro shows the now_playing text while playing and the
            // paused text otherwise.
            nowPlaying.setText(getString(AudioService.isPlaying() ? R.string.now_playing : R.string.paused, title));
        } else {
            nowPlaying.setText("");
        }
        ((Button) findViewById(R.id.play_pause)).setText(AudioService.isPlaying() ? R.string.pause : R.string.play);
    }

    private void updatePeriodically() {
        forceUpdatePlayerStateAndItem();
        // Reposts itself every 1000 ms until onPause removes it.
        this.handler.postDelayed(this.updater, 1000);
    }

    /** The title of the track whose URL a cache broadcast names. */
    private String titleOf(Intent intent) {
        final String url = intent.getStringExtra("com.alderix.mus2b.devapp.extra.FROM_URI");
        // The first track whose path equals the URL wins. A URL that matches no track is shown as
        // it is.
        for (AudioItem track : this.tracks) {
            if (track.path.equals(url)) {
                return track.title;
            }
        }
        return url;
    }

    private void toast(String text) {
        // The toast is shown for the long duration.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
