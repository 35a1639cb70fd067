package com.alderix.mus2b.devapp;

final class Audioplayer_1612977027_01758ca40a_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1612977027_01758ca40a			      outer;
    final AudioItem						item;

    Audioplayer_1612977027_01758ca40a_NoTrackInfoRunnable( final Audioplayer_1612977027_01758ca40a outer, final AudioItem item ) { this.outer = outer; this.item = item; }

	@Override
	public final void run() {
        // The same steps as the track-info callback but with no metadata, except that the refresh
        // runs before the fields are filled in.
        outer.removeDialog( 3 );
        outer.hideTrackControls();
        outer.forceUpdatePlayerStateAndItem();
        
        outer.infoTitle		= item.title;
        // The chained assignment gives all three fields the same empty string, as the listener's
        // null branch does.
        outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        outer.infoPath		= item.path;
        outer.showTrackControls();
        // Set before showDialog so the dialog is built with the flag already true.
        outer.trackInfoShown	= true;
        
        outer.showDialog( 2 );
    }
}
