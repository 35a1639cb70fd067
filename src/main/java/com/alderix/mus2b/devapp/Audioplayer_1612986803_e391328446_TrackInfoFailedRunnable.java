/*
 * When track info fails, removes dialog 3 and then shows the unable_to_get_track_info string in a
 * long toast on the activity.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612986803_e391328446_TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1612986803_e391328446 owner;

	Audioplayer_1612986803_e391328446_TrackInfoFailedRunnable(
			Audioplayer_1612986803_e391328446 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
