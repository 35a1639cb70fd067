/*
 * Handles a track-info result: the title and path come from the item, and the artist, album and
 * year from the info. It then shows track controls, refreshes player state and opens dialog 2 in
 * place of dialog 3.
 */
package com.alderix.mus2b.devapp;

final class TrackInfoLoadListener implements TrackInfoListener
{
    final Audioplayer_1612976977_14c0e81102 activity;
    final AudioItem item;
    
    TrackInfoLoadListener(Audioplayer_1612976977_14c0e81102 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);
        this.activity.hideTrackControls();

        this.activity.infoTitle = item.title;

        // A null info leaves artist, album and year as empty strings rather than null, the same as
        // ShowTrackInfoRunnable.
        if (info != null)
        {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        }
        else
        {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        // The comment field is always cleared, even when info is present.
        this.activity.infoComment = "";
        this.activity.infoPath = item.path;

        this.activity.showTrackControls();

        this.activity.trackInfoShown = true;

        this.activity.forceUpdatePlayerStateAndItem();

        this.activity.showDialog(2);
    }
}
