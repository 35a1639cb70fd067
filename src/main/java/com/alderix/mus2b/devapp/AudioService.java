package com.alderix.mus2b.devapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's playback service.
 */
public class AudioService extends Service {

    //  Static because PlaylistManager hands it over whether or not this service is running
    private static volatile Playlist playlist = null;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return AudioService.playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
