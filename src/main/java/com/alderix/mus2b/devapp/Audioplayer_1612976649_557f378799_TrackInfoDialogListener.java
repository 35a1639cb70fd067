package com.alderix.mus2b.devapp;

    /**
     * Receives fetched track info for the item it was created with and fills the activity's info
     * fields from it before showing dialog 2.
     */
    final class Audioplayer_1612976649_557f378799_TrackInfoDialogListener
        implements TrackInfoListener
    {
        final Audioplayer_1612976649_557f378799 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed first so it does not stay open over dialog 2.
            activity.removeDialog(3);
            // Controls are hidden while the fields change and are shown again once they are all
            // set.
            activity.hideTrackControls();
            // The title always comes from the item, never from the fetched info.
            activity.infoTitle = item.title;
            // A null info clears artist and album fields to empty strings rather than keeping the
            // previous track's values.
            if(info != null)
            {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
            }
            activity.infoPath = item.path;
            activity.showTrackControls();
            activity.trackInfoShown = true;
            
            // Refreshed after the info fields and the shown flag are set, so it sees the new track.
            activity.forceUpdatePlayerStateAndItem();
            activity.showDialog(2);
        }

        Audioplayer_1612976649_557f378799_TrackInfoDialogListener(Audioplayer_1612976649_557f378799 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
