package com.alderix.mus2b.devapp;

final class AudioItemLoadListener implements AudioLoader.AudioLoadListener {
	
	final AudioPlayerActivity owner;
	
	final AudioItem item;
	
	AudioItemLoadListener(
		final AudioPlayerActivity audioplayer,
		final AudioItem item
	) {
		super();
		owner = audioplayer;
		this.item = item;
	}
	
	@Override
	public void onLoaded(final AudioResult step) {
		owner.onCompleteStep(item, step);
	}
	
	@Override
	public void onError(final String reason, final int code) {
		// Only codes -3 and -1 record the reason; other errors are dropped without notice.
		if (code == -3 || code == -1)
			owner.errorMessage = reason;
		}
}
