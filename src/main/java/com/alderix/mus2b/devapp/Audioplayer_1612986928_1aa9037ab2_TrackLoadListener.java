package com.alderix.mus2b.devapp;

/**
 * Load listener that passes results for one AudioItem back to the player activity.
 */
final class Audioplayer_1612986928_1aa9037ab2_TrackLoadListener
		implements AudioLoader.AudioLoadListener {
	final Audioplayer_1612986928_1aa9037ab2 outer;

	final AudioItem item;

	Audioplayer_1612986928_1aa9037ab2_TrackLoadListener(
			Audioplayer_1612986928_1aa9037ab2 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		// Every result is forwarded with its item; only failures are filtered by code.
		outer.onAudioLoaded(item, result);
	}

	@Override
	public final void onLoadFailed(String message, int code) {
		// Only the message for codes -3 and -1 is kept as the last load error; all
		// other codes are ignored.
		if (code == -3 || code == -1)
			outer.lastErrorMessage = message;
	}
}
