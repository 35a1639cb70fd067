package com.alderix.mus2b.devapp;

/**
 * Load listener for one item that passes results to the owner and remembers the last load error.
 */
final class Audioplayer_1612986803_e391328446_TrackLoadListener implements AudioLoader.AudioLoadListener {
	final Audioplayer_1612986803_e391328446 owner;
	final AudioItem item;

	Audioplayer_1612986803_e391328446_TrackLoadListener(
			Audioplayer_1612986803_e391328446 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		// Results are reported with the item this listener was made for, so the owner can tell
		// loads of different items apart.
		owner.onAudioLoaded(item, result);
	}

	@Override
	public final void onLoadFailed(String message, int code) {
		// Only these codes record the message.
		switch(code) {
			// Every other code leaves lastErrorMessage unchanged.
			case -3:
			case -1:
				owner.lastErrorMessage = message;
				break;
		}
	}
}
