package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audioplayer_1612986856_dad29a5159 player;

  TrackInfoErrorRunnable(Audioplayer_1612986856_dad29a5159 audioplayer)
  {
    player = audioplayer;
  }

  @Override public final void run()
  {
    // Dialog 3 is removed before the toast so it does not stay open after the lookup fails.
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
