package com.alderix.mus2b.devapp;

    final class Audioplayer_1612976649_557f378799$18
        implements Runnable
    {
        final Audioplayer_1612976649_557f378799 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.stopPlayback();
            // Here the player is reset before mediaUrl changes, unlike the TrackInfo path, and all
            // metadata is blanked because none is available.
            activity.resetPlayer();
            activity.currentTrackTitle = item.title;
            activity.currentTrackArtist = "";
            activity.currentAlbumTitle = "";
            activity.currentAlbumArtist = "";
            activity.mediaIconUrl = "";
            activity.mediaUrl = item.url;
            activity.refreshTrackView();
            activity.androidMediaPlayerUsed = true;
            activity.showDialog(2);
        }

        Audioplayer_1612976649_557f378799$18(Audioplayer_1612976649_557f378799 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
