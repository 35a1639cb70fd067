package com.alderix.mus2b.devapp;

/**
 * Load listener that passes results for one AudioItem back to the player activity.
 */
final class Audioplayer_1612986928_1aa9037ab2$16
		implements AudioLoader.AudioLoadListener {
	final Audioplayer_1612986928_1aa9037ab2 outer;

	final AudioItem item;

	Audioplayer_1612986928_1aa9037ab2$16(
			Audioplayer_1612986928_1aa9037ab2 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		Audioplayer_1612986928_1aa9037ab2.access$2900(outer, item, result);
	}

	@Override
	public final void onLoadFailed(String status, int result) {
		// Only the status text for result codes -3 and -1 is kept as the last load message; all
		// other codes are ignored.
		if (result == -3 || result == -1)
			outer.lastErrorMessage = status;
	}
}
