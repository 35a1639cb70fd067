/*
 * Run when track info cannot be fetched: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast, with the activity as the Context.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612986718_c27011cdf6_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1612986718_c27011cdf6 activity;
    
    Audioplayer_1612986718_c27011cdf6_TrackInfoFailedRunnable(Audioplayer_1612986718_c27011cdf6 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
