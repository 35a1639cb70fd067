package com.alderix.mus2b.devapp;

final class Audioplayer_1612976844_e6729d9a0d$18 implements Runnable {
    final Audioplayer_1612976844_e6729d9a0d this$0;
    final AudioItem audioItem;

    Audioplayer_1612976844_e6729d9a0d$18(Audioplayer_1612976844_e6729d9a0d activity, AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: keeps the file name and path and clears the rest. Here
        // access$4700 runs before the fields are set, unlike in $17.
        this$0.removeDialog(3);
        Audioplayer_1612976844_e6729d9a0d.access$4500(this$0);
        Audioplayer_1612976844_e6729d9a0d.access$4700(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath = audioItem.path;
        Audioplayer_1612976844_e6729d9a0d.access$4300(this$0);
        // Set before showDialog so that building the dialog sees the new values.
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
