/*
 * Failure path of the track-info request: it removes dialog 3 so it does not linger, then shows
 * the unable_to_get_track_info message as a long toast.
 */
package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612976755_16d9b1dff8_TrackInfoFailedRunnable
	implements Runnable
{
	final Audioplayer_1612976755_16d9b1dff8 outer;

	Audioplayer_1612976755_16d9b1dff8_TrackInfoFailedRunnable (Audioplayer_1612976755_16d9b1dff8 outer)
	{
		super();
		this.outer = outer;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
