package com.alderix.mus2b.devapp;

final class AudioplayerActivity$17
    implements TrackInfoListener
{

        AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
        {
            this.outer = audioplayerActivity;
            this.item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is dismissed before dialog 2 is shown, so both are never open together.
            outer.removeDialog(3);
            AudioplayerActivity.access$4500(outer);
            outer.infoTitle = item.title;
            // A null result still opens the dialog, with empty artist, album and genre instead of
            // the previous track's values.
            if(trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoGenre = trackinfo.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            // The title and path come from the item, never from the track info.
            outer.infoPath = item.path;
            AudioplayerActivity.access$4300(outer);
            outer.infoChanged = true;
            AudioplayerActivity.access$4700(outer);
            outer.showDialog(2);
        }

        final AudioplayerActivity outer;
        final AudioItem item;
}
