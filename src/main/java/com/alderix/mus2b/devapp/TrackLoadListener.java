/*
 * Routes the outcome of one item's audio load back to the activity. A success goes to
 * onAudioLoaded together with the item. A failure can only change lastErrorMessage.
 */
package com.alderix.mus2b.devapp;

final class TrackLoadListener implements AudioLoader.AudioLoadListener
{

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackLoadListener(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {

        owner = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult)
    {
        owner.onAudioLoaded(item, audioresult);
    }

    @Override
    public final void onLoadFailed(String message, int code)
    {
        // Other failure codes are dropped, so any earlier message stays in place.
        if (code == -3 || code == -1)
        {
            owner.lastErrorMessage = message;
        }
    }
}
