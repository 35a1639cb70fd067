/*
 * Routes one AudioItem's load outcome back to the activity: onLoaded hands the result to
 * onAudioLoaded with the stored item, and onLoadFailed keeps the message only for codes -3 and -1.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976755_16d9b1dff8_TrackLoadListener
	implements AudioLoader.AudioLoadListener
{
	final Audioplayer_1612976755_16d9b1dff8 outer;
	final AudioItem item;

	Audioplayer_1612976755_16d9b1dff8_TrackLoadListener (Audioplayer_1612976755_16d9b1dff8 outer,
		AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded (AudioResult audioResult)
	{
		outer.onAudioLoaded(item, audioResult);
	}

	@Override
	public final void onLoadFailed (String message, int code)
	{
		if (code == -3 || code == -1)
		{
			outer.lastErrorMessage = message;
		}
	}
}
