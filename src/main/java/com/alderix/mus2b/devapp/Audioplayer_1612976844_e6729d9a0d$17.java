package com.alderix.mus2b.devapp;

final class Audioplayer_1612976844_e6729d9a0d$17 implements TrackInfoListener {
    final Audioplayer_1612976844_e6729d9a0d this$0;
    final AudioItem audioItem;

    Audioplayer_1612976844_e6729d9a0d$17(Audioplayer_1612976844_e6729d9a0d activity, AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 before filling in the fields, and dialog 2 is shown only after every
        // field has been set.
        this$0.removeDialog(3);
        Audioplayer_1612976844_e6729d9a0d.access$4500(this$0);
        this$0.infoTitle = audioItem.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
        } else {
            // With no track info the file name and path are still shown, and the other fields are
            // blanked so nothing from the previous item remains.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = audioItem.path;
        Audioplayer_1612976844_e6729d9a0d.access$4300(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1612976844_e6729d9a0d.access$4700(this$0);
        this$0.showDialog(2);
    }
}
