/*
 * Plays one source at a time with a MediaPlayer owned by this service instance, and exposes the
 * playback state through static fields that the player screen polls. ACTION_PLAY creates or resets
 * the player, sets the source and prepares it asynchronously, and onPrepared starts playback.
 * ACTION_TOGGLE pauses or resumes only when a player exists and a title is set. The playlist,
 * title and playing flag are static and volatile, so other components can set and read them on any
 * thread, including while the service is not running.
 */
package com.alderix.mus2b.devapp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player's playback service: plays what the player screen loaded, with MediaPlayer, and keeps
 * the playlist that PlaylistManager last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.alderix.mus2b.devapp.AudioService.action.PLAY";
    static final String ACTION_TOGGLE = "com.alderix.mus2b.devapp.AudioService.action.TOGGLE";
    static final String EXTRA_PATH = "com.alderix.mus2b.devapp.extra.PATH";
    static final String EXTRA_TITLE = "com.alderix.mus2b.devapp.extra.TITLE";

    //  Static because PlaylistManager hands it over whether or not this service is running
    private static volatile Playlist playlist = null;
    /**
     * This holds the current track's title. It is null before any play, and after a failed
     * setDataSource or prepareAsync, an error, or onDestroy.
     */
    private static volatile String nowPlaying;
    /**
     * True from onPrepared, or from a toggle to play, until a pause, completion, error, new play
     * or onDestroy.
     */
    private static volatile boolean playing;

    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return AudioService.playlist;
    }

    static String getNowPlaying() {
        return AudioService.nowPlaying;
    }

    static boolean isPlaying() {
        return AudioService.playing;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        } else if (ACTION_TOGGLE.equals(action) && this.mediaPlayer != null && AudioService.nowPlaying != null) {
            if (AudioService.playing) {
                this.mediaPlayer.pause();
            } else {
                this.mediaPlayer.start();
            }
            AudioService.playing = !AudioService.playing;
        }
        // The service is not recreated after the system kills it, since the player and its source
        // are lost with the instance.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        // The listeners are set once, when the player is created. A reused player is reset to the
        // idle state, which setDataSource needs.
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
        } else {
            this.mediaPlayer.reset();
        }
        // Kept false while preparing, so the screen shows the title as paused until onPrepared
        // starts playback.
        AudioService.playing = false;
        try {
            this.mediaPlayer.setDataSource(path);
            // The title is set before prepareAsync, so the screen shows it during preparation. The
            // catch clears it if setDataSource or prepareAsync throws.
            AudioService.nowPlaying = title;
            this.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            AudioService.nowPlaying = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        AudioService.playing = true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioService.playing = false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioService.playing = false;
        AudioService.nowPlaying = null;
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onDestroy() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        AudioService.playing = false;
        AudioService.nowPlaying = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
