/*
 * Fallback for a track with no metadata: it closes dialog 3, hides the track controls and
 * refreshes the player state. It fills title and path from the AudioItem and blanks artist, album,
 * genre and comment. Then it marks the info as shown and opens dialog 2.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976883_255cfc31fe_NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1612976883_255cfc31fe activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.hideTrackControls();
    activity.forceUpdatePlayerStateAndItem();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = item.path;
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }

  Audioplayer_1612976883_255cfc31fe_NoTrackInfoRunnable(Audioplayer_1612976883_255cfc31fe activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
