/*
 * On a failed track-info lookup, removes dialog 3 and reports the unable_to_get_track_info string
 * in a long toast shown on the activity.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612976883_255cfc31fe_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1612976883_255cfc31fe activity;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audioplayer_1612976883_255cfc31fe_TrackInfoFailedRunnable(Audioplayer_1612976883_255cfc31fe activity)
  {
    this.activity = activity;
  }
}
