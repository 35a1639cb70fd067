package com.alderix.mus2b.devapp;

/**
 * Shows dialog 2 for an item without fetched info; there is no null branch because no info object
 * is involved.
 */
final class Audioplayer_1612976844_e6729d9a0d_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1612976844_e6729d9a0d activity;
    final AudioItem audioItem;

    Audioplayer_1612976844_e6729d9a0d_NoTrackInfoRunnable(Audioplayer_1612976844_e6729d9a0d activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: keeps the file name and path and clears the rest. Here
        // forceUpdatePlayerStateAndItem runs before the fields are set, unlike in the track-info listener.
        activity.removeDialog(3);
        activity.hideTrackControls();
        activity.forceUpdatePlayerStateAndItem();
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        // infoComment is blanked as in the listener path, so both paths leave the same fields set.
        activity.infoComment = "";
        activity.infoPath = audioItem.path;
        activity.showTrackControls();
        // Set before showDialog so that building the dialog sees the new values.
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
