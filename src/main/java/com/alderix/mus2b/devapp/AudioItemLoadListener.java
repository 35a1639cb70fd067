/*
 * Hands an audio load outcome back to the activity. A finished load passes the result and its item
 * to onAudioLoaded, and a failure only records its message.
 */
package com.alderix.mus2b.devapp;

final class AudioItemLoadListener implements AudioLoader.AudioLoadListener
{
    final Audioplayer_1612976977_14c0e81102 activity;
    final AudioItem item;
    
    AudioItemLoadListener(Audioplayer_1612976977_14c0e81102 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult r)
    {
        this.activity.onAudioLoaded(item, r);
    }

    @Override
    public final void onLoadFailed(String message, int code)
    {
        // Only codes -3 and -1 keep the message in lastErrorMessage; any other failure code is
        // dropped.
        if ( code == -3 || code == -1 )
            this.activity.lastErrorMessage = message;
    }
}
