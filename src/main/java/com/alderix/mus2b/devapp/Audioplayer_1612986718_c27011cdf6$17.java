package com.alderix.mus2b.devapp;

final class Audioplayer_1612986718_c27011cdf6$17 implements TrackInfoListener {
    final Audioplayer_1612986718_c27011cdf6 activity;
    final AudioItem item;
    
    Audioplayer_1612986718_c27011cdf6$17(Audioplayer_1612986718_c27011cdf6 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Both branches below leave every info field non-null, using empty strings when no track
        // info is returned.
        this.activity.removeDialog(3);
        Audioplayer_1612986718_c27011cdf6.access$4500(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1612986718_c27011cdf6.access$4300(this.activity);
        // The flag is set before dialog 2 is shown.
        this.activity.trackInfoShown = true;
        Audioplayer_1612986718_c27011cdf6.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
