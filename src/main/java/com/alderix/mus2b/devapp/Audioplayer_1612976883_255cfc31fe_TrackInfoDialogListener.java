/*
 * Applies a track-info reply to the activity for the AudioItem captured at construction, then
 * refreshes the player state and opens dialog 2 once dialog 3 is gone. Artist, album and genre
 * come from the reply; title and path come from the item.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976883_255cfc31fe_TrackInfoDialogListener implements TrackInfoListener
{
  final Audioplayer_1612976883_255cfc31fe activity;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.hideTrackControls();
    activity.infoTitle = item.title;
    // A null reply blanks artist, album and genre rather than copying nulls.
    if(trackinfo != null)
    {
      activity.infoArtist = trackinfo.artist;
      activity.infoAlbum = trackinfo.album;
      activity.infoGenre = trackinfo.genre;
    } else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // The comment is emptied whatever the reply holds.
    activity.infoComment = "";
    activity.infoPath = item.path;
    activity.trackInfoShown = true;
    activity.forceUpdatePlayerStateAndItem();
    activity.showDialog(2);
  }

  Audioplayer_1612976883_255cfc31fe_TrackInfoDialogListener(Audioplayer_1612976883_255cfc31fe activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
