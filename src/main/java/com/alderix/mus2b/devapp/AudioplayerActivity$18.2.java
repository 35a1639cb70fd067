package com.alderix.mus2b.devapp;

final class AudioplayerActivity$18
    implements Runnable
{

        AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
        {
            this.outer = audioplayerActivity;
            this.item = audioitem;
        }

        @Override
        public final void run()
        {
            // Same steps as the track-info callback but with every tag field empty; access$4700
            // runs before the fields are set here.
            outer.removeDialog(3);
            AudioplayerActivity.access$4500(outer);
            AudioplayerActivity.access$4700(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            AudioplayerActivity.access$4300(outer);
            outer.infoChanged = true;
            outer.showDialog(2);
        }

        final AudioplayerActivity outer;
        final AudioItem item;
}
