/*
 * Closes dialog 3 on the activity and shows a long toast saying the track's info could not be got.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{

    final AudioplayerActivity owner;

    TrackInfoFailedRunnable(AudioplayerActivity audioplayerActivity)
    {

        owner = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
