package com.alderix.mus2b.devapp;

    final class Audioplayer_1612976649_557f378799$17
        implements TrackInfoListener
    {
        final Audioplayer_1612976649_557f378799 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed before playback changes so it does not stay open over dialog 2.
            activity.removeDialog(3);
            activity.stopPlayback();
            activity.currentTrackTitle = item.title;
            // A null info clears artist and album fields to empty strings rather than keeping the
            // previous track's values.
            if(info != null)
            {
                activity.currentTrackArtist = info.artist;
                activity.currentAlbumTitle = info.album;
                activity.currentAlbumArtist = info.albumArtist;
            } else
            {
                activity.currentTrackArtist = "";
                activity.currentAlbumTitle = "";
                activity.currentAlbumArtist = "";
            }
            activity.mediaIconUrl = "";
            activity.mediaUrl = item.url;
            activity.refreshTrackView();
            activity.androidMediaPlayerUsed = true;
            
            // Reset after mediaUrl and the player flag are set so the player picks up the new
            // track.
            activity.resetPlayer();
            activity.showDialog(2);
        }

        Audioplayer_1612976649_557f378799$17(Audioplayer_1612976649_557f378799 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
