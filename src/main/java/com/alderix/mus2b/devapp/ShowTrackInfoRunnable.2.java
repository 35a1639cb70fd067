package com.alderix.mus2b.devapp;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audioplayer_1612986856_dad29a5159 player;
  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1612986856_dad29a5159 audioplayer, AudioItem audioitem)
  {
    player = audioplayer;
    item = audioitem;
  }

  @Override public final void run()
  {
    // Shows the info dialog with only the item's title and description, leaving the other fields
    // empty.
    player.removeDialog(3);
    Audioplayer_1612986856_dad29a5159.access$4500(player);
    Audioplayer_1612986856_dad29a5159.access$4700(player);
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoComment = "";
    player.trackInfoDescription = item.description;
    Audioplayer_1612986856_dad29a5159.access$4300(player);
    // The flag is set before showDialog so the dialog is marked as shown when it appears.
    player.trackInfoShown = true;
    player.showDialog(2);
  }
}
