package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

        AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
        {
            this.outer = audioplayerActivity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // The duration argument 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        final AudioplayerActivity outer;
}
