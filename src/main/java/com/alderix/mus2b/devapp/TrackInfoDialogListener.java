/*
 * Turns the tags reported for one item into the activity's info fields, then replaces dialog 3
 * with dialog 2. Title and path always come from the item. The four tags come from the info, or
 * are blanked when it is null.
 */
package com.alderix.mus2b.devapp;

final class TrackInfoDialogListener implements TrackInfoListener
{

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoDialogListener(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {

        owner = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideTrackControls();
        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.showTrackControls();
        owner.trackInfoShown = true;
        // Here the refresh runs after the fields are set, unlike in NoTrackInfoRunnable.
        owner.forceUpdatePlayerStateAndItem();
        owner.showDialog(2);
    }
}
