package com.alderix.mus2b.devapp;

final class AudioplayerActivity$16
    implements AudioLoader.AudioLoadListener
{

        AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
        {
            this.outer = audioplayerActivity;
            this.item = audioitem;
        }

        @Override
        public final void onLoaded(AudioResult audioresult)
        {
            AudioplayerActivity.access$2900(this.outer, item, audioresult);
        }

        @Override
        public final void onStatus(String s, int i)
        {
            // Only status codes -3 and -1 keep the message; other codes are ignored.
            if(-3 == i || -1 == i)
                outer.lastLoadMessage = s;
        }

        final AudioplayerActivity outer;
        final AudioItem item;
}
