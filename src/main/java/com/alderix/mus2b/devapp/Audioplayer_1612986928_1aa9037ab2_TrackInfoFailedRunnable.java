/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * got.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612986928_1aa9037ab2_TrackInfoFailedRunnable
		implements Runnable {
	final Audioplayer_1612986928_1aa9037ab2 outer;

	Audioplayer_1612986928_1aa9037ab2_TrackInfoFailedRunnable(
			Audioplayer_1612986928_1aa9037ab2 outer0) {
		outer = outer0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
