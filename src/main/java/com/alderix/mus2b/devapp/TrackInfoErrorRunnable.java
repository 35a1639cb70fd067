/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be got, using the activity
 * as the toast context.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1612976977_14c0e81102 activity;
    
    TrackInfoErrorRunnable(Audioplayer_1612976977_14c0e81102 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);

        Toast.makeText(
                this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
