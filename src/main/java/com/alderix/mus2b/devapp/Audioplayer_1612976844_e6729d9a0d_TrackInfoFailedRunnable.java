package com.alderix.mus2b.devapp;

import android.widget.Toast;

/**
 * Failure path for the track-info lookup; it changes no info fields and leaves trackInfoShown as
 * it was.
 */
final class Audioplayer_1612976844_e6729d9a0d_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1612976844_e6729d9a0d activity;

    Audioplayer_1612976844_e6729d9a0d_TrackInfoFailedRunnable(Audioplayer_1612976844_e6729d9a0d activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first so it does not stay on screen behind the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
