package com.alderix.mus2b.devapp;

/**
 * Load listener for one item that passes results to the owner and remembers which URL went wrong.
 */
final class Audioplayer_1612986803_e391328446$16 implements AudioLoader.AudioLoadListener {
	final Audioplayer_1612986803_e391328446 owner;
	final AudioItem item;

	Audioplayer_1612986803_e391328446$16(
			Audioplayer_1612986803_e391328446 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		Audioplayer_1612986803_e391328446
				.access$2900(owner, item, result);
	}

	@Override
	public final void onLoadFailed(String url, int status) {
		// Only these status codes record the URL.
		switch(status) {
			// Every other status code leaves failedUrl unchanged.
			case -3:
			case -1:
				owner.lastErrorMessage = url;
				break;
		}
	}
}
