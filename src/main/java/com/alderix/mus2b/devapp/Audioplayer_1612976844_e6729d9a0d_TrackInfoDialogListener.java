/*
 * Handles a track-info reply for the AudioItem held since construction: it closes dialog 3, copies
 * artist and album into the activity, then refreshes the player state and opens dialog 2. Title
 * and path come from the item, not from the reply.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976844_e6729d9a0d_TrackInfoDialogListener implements TrackInfoListener {
    final Audioplayer_1612976844_e6729d9a0d activity;
    final AudioItem audioItem;

    Audioplayer_1612976844_e6729d9a0d_TrackInfoDialogListener(Audioplayer_1612976844_e6729d9a0d activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideTrackControls();
        activity.infoTitle = audioItem.title;
        // A null reply leaves artist and album as empty strings.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // Cleared in both branches, so nothing from the reply reaches infoComment.
        activity.infoComment = "";
        activity.infoPath = audioItem.path;
        activity.showTrackControls();
        activity.trackInfoShown = true;
        activity.forceUpdatePlayerStateAndItem();
        activity.showDialog(2);
    }
}
