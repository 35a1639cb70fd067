package com.alderix.mus2b.devapp;

final class AudioplayerActivity$16 implements AudioLoader.AudioLoadListener
{

    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {

        owner = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult)
    {
        AudioplayerActivity.access$2900(owner, item, audioresult);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        // Only error codes -3 and -1 record their message; other failures are dropped without a
        // trace.
        if (i == -3 || i == -1)
        {
            owner.lastErrorMessage = s;
        }
    }
}
