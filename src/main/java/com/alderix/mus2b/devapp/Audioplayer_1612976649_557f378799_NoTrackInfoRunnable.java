package com.alderix.mus2b.devapp;

    /**
     * Runs when no track info is available for the item, and shows dialog 2 with only the title
     * and path filled in.
     */
    final class Audioplayer_1612976649_557f378799_NoTrackInfoRunnable
        implements Runnable
    {
        final Audioplayer_1612976649_557f378799 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.hideTrackControls();
            // Here the refresh runs before the fields change, unlike the TrackInfo path, and all
            // metadata is blanked because none is available.
            activity.forceUpdatePlayerStateAndItem();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoPath = item.path;
            activity.showTrackControls();
            // Set before showDialog(2) so the dialog is built with the flag already true.
            activity.trackInfoShown = true;
            activity.showDialog(2);
        }

        Audioplayer_1612976649_557f378799_NoTrackInfoRunnable(Audioplayer_1612976649_557f378799 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
