/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and comment
 * left blank. It then shows track controls and dialog 2 after removing dialog 3.
 */
package com.alderix.mus2b.devapp;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1612976977_14c0e81102 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audioplayer_1612976977_14c0e81102 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.hideTrackControls();
        // The player state is refreshed before the fields are filled; TrackInfoLoadListener does
        // this after filling them.
        this.activity.forceUpdatePlayerStateAndItem();

        this.activity.infoTitle = item.title;

        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";

        this.activity.infoComment = "";
        this.activity.infoPath = item.path;

        this.activity.showTrackControls();

        this.activity.trackInfoShown = true;

        this.activity.showDialog(2);
    }
}
