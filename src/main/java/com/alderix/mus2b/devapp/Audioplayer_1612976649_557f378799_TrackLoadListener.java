/*
 * Links an AudioLoader load of one AudioItem, fixed at construction, to the activity: a success
 * goes to onAudioLoaded with that item, and a failure may record the error text.
 */
package com.alderix.mus2b.devapp;

    final class Audioplayer_1612976649_557f378799_TrackLoadListener
        implements AudioLoader.AudioLoadListener
    {
        final Audioplayer_1612976649_557f378799 activity;
        final AudioItem item;

        @Override
        public final void onLoaded(AudioResult result)
        {
            activity.onAudioLoaded(item, result);
        }

        @Override
        public final void onLoadFailed(String error, int error_code)
        {
            // Other codes are ignored, so lastErrorMessage keeps its previous value.
            if(error_code == -3 ||
            		error_code == -1)
                activity.lastErrorMessage = error;
        }

        Audioplayer_1612976649_557f378799_TrackLoadListener(Audioplayer_1612976649_557f378799 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
