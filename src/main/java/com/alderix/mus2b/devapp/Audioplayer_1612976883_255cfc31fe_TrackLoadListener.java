/*
 * Pairs an AudioLoader outcome with the AudioItem it was built for: a success calls
 * onAudioLoaded(item, result), and a failure sets lastErrorMessage for codes -3 and -1 and ignores
 * every other code.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976883_255cfc31fe_TrackLoadListener implements AudioLoader.AudioLoadListener
{
  final Audioplayer_1612976883_255cfc31fe activity;
  final AudioItem item;

  @Override
  public final void onLoaded(AudioResult audioresult)
  {
    activity.onAudioLoaded(item, audioresult);
  }

  @Override
  public final void onLoadFailed(String message, int code)
  {
    if(code == -3 || code == -1)
      activity.lastErrorMessage = message;
  }

  Audioplayer_1612976883_255cfc31fe_TrackLoadListener(Audioplayer_1612976883_255cfc31fe activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
