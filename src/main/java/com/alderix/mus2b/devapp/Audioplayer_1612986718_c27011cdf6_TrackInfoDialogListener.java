/*
 * Receives the track-info reply for the AudioItem held since construction and shows it. Dialog 3
 * is removed, artist, album and year are taken from the reply, and title and path come from the
 * item. Then the player state is refreshed and dialog 2 is opened.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986718_c27011cdf6_TrackInfoDialogListener implements TrackInfoListener {
    final Audioplayer_1612986718_c27011cdf6 activity;
    final AudioItem item;
    
    Audioplayer_1612986718_c27011cdf6_TrackInfoDialogListener(Audioplayer_1612986718_c27011cdf6 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackControls();
        this.activity.infoTitle = this.item.title;
        // A null reply sets artist, album and year to empty strings, so no field keeps a previous
        // track's value.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Emptied on both paths, whatever the reply contains.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.showTrackControls();
        this.activity.trackInfoShown = true;
        // Placed after trackInfoShown is set and just before dialog 2 opens, so the refresh
        // follows every field update.
        this.activity.forceUpdatePlayerStateAndItem();
        this.activity.showDialog(2);
    }
}
