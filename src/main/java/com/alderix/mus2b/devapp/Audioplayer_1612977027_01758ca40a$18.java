package com.alderix.mus2b.devapp;

final class Audioplayer_1612977027_01758ca40a$18 implements Runnable {
	final Audioplayer_1612977027_01758ca40a			      outer;
    final AudioItem						item;

    Audioplayer_1612977027_01758ca40a$18( final Audioplayer_1612977027_01758ca40a outer, final AudioItem item ) { this.outer = outer; this.item = item; }

	@Override
	public final void run() {
        // The same steps as the track-info callback but with no metadata, except that access$4700
        // runs before the fields are filled in.
        outer.removeDialog( 3 );
        Audioplayer_1612977027_01758ca40a.access$4500( outer );
        Audioplayer_1612977027_01758ca40a.access$4700( outer );
        
        outer.infoTitle		= item.title;
        outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        outer.infoPath		= item.path;
        Audioplayer_1612977027_01758ca40a.access$4300( outer );
        outer.trackInfoShown	= true;
        
        outer.showDialog( 2 );
    }
}
