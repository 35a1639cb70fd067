package com.alderix.mus2b.devapp;

/**
 * Shows dialog 2 for an item whose tags could not be read: only the title and path are filled in,
 * after dialog 3 is closed.
 */
final class NoTrackInfoRunnable
    implements Runnable
{

    final AudioplayerActivity owner;
    final AudioItem item;

    NoTrackInfoRunnable(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {

        owner = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same outcome as the track-info callback with no data, except that the refresh runs
        // before the fields are set.
        owner.removeDialog(3);
        owner.hideTrackControls();
        owner.forceUpdatePlayerStateAndItem();
        owner.infoTitle = item.title;
        // Fields are blanked so no data from a previously shown track remains.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.showTrackControls();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
