/*
 * Failure runnable for the track-info lookup: it drops dialog 3 first, then shows
 * unable_to_get_track_info as a long toast on the activity.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612977027_01758ca40a_TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1612977027_01758ca40a			      outer;

    Audioplayer_1612977027_01758ca40a_TrackInfoFailedRunnable( final Audioplayer_1612977027_01758ca40a outer ) { this.outer = outer; }

	@Override
	public final void run() {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
