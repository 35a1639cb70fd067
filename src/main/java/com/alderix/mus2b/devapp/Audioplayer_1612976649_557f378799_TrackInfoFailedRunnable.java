/*
 * Run when a track-info lookup fails: it removes dialog 3, then shows the unable_to_get_track_info
 * string as a long toast, with the activity as the Context.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

    final class Audioplayer_1612976649_557f378799_TrackInfoFailedRunnable
        implements Runnable
    {
        final Audioplayer_1612976649_557f378799 activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audioplayer_1612976649_557f378799_TrackInfoFailedRunnable(Audioplayer_1612976649_557f378799 activity)
        {
            this.activity = activity;
        }
    }
