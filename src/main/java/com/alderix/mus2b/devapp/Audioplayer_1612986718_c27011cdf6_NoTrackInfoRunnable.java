/*
 * Shows dialog 2 for a track whose metadata could not be read. Dialog 3 is closed, and the
 * controls are hidden and later shown again. Title and path come from the AudioItem, while artist,
 * album, year and comment are blanked.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986718_c27011cdf6_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1612986718_c27011cdf6 activity;
    final AudioItem item;
    
    Audioplayer_1612986718_c27011cdf6_NoTrackInfoRunnable(Audioplayer_1612986718_c27011cdf6 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackControls();
        // Refreshes the player state before any info field changes, the reverse of the order in
        // the track-info listener.
        this.activity.forceUpdatePlayerStateAndItem();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.showTrackControls();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
