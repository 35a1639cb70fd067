/*
 * Relays one item's audio load outcome to the player, passing each successful result along with
 * that item.
 */
package com.alderix.mus2b.devapp;

final class AudioLoadCallback implements AudioLoader.AudioLoadListener
{
  final Audioplayer_1612986856_dad29a5159 player;
  final AudioItem item;

  AudioLoadCallback(Audioplayer_1612986856_dad29a5159 audioplayer, AudioItem audioitem)
  {
    player = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onLoaded(AudioResult audioresult)
  {
    player.onAudioLoaded(item, audioresult);
  }

  @Override
  public final void onLoadFailed(String message, int errorCode) {
    // Other error codes are dropped, leaving the player's last error message unchanged.
    if (errorCode == -3 || errorCode == -1)
      player.lastErrorMessage = message;
  }
}
