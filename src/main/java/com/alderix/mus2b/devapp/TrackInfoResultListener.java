/*
 * Fills the player's track info fields for one item from a lookup result, then refreshes player
 * state and opens a dialog.
 */
package com.alderix.mus2b.devapp;

final class TrackInfoResultListener implements TrackInfoListener
{
  final Audioplayer_1612986856_dad29a5159 player;
  final AudioItem item;

  TrackInfoResultListener(Audioplayer_1612986856_dad29a5159 audioplayer, AudioItem audioitem)
  {
    player = audioplayer;
    item = audioitem;
  }

  @Override public final void onTrackInfo(TrackInfo trackinfo)
  {
    player.removeDialog(3);
    player.hideTrackControls();
    player.infoTitle = item.title;
    if (trackinfo != null) {
      player.infoArtist = trackinfo.artist;
      player.infoAlbum = trackinfo.album;
      player.infoYear = trackinfo.year;
    } else {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoYear = "";
    }
    // The comment is cleared whether or not a result arrived.
    player.infoComment = "";
    player.showTrackControls();
    player.trackInfoShown = true;
    player.forceUpdatePlayerStateAndItem();
    player.showDialog(2);
  }
}
