/*
 * Turns a track-info reply into the activity's info fields for one AudioItem. It closes dialog 3
 * and hides the controls, fills title, artist, album, genre and path, and shows the controls
 * again. It then refreshes the player state and opens dialog 2.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612977027_01758ca40a_TrackInfoDialogListener implements TrackInfoListener {
	final Audioplayer_1612977027_01758ca40a			      outer;
    final AudioItem						item;

    Audioplayer_1612977027_01758ca40a_TrackInfoDialogListener( final Audioplayer_1612977027_01758ca40a outer, final AudioItem item ) { this.outer = outer; this.item = item; }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        outer.removeDialog( 3 );
        outer.hideTrackControls();
        
        outer.infoTitle		= item.title;
        // In the else branch, a chained assignment gives artist, album and genre the same empty
        // string.
        if( trackInfo != null ) {
        	outer.infoArtist	= trackInfo.artist;
        	outer.infoAlbum	= trackInfo.album;
        	outer.infoGenre	= trackInfo.genre;
        }
        else
        	outer.infoArtist		= outer.infoAlbum = outer.infoGenre = "";
        outer.infoPath		= item.path;
        outer.showTrackControls();
        outer.trackInfoShown	= true;
        // Runs only once all fields are filled, so the refresh happens with this track's values
        // already in place.
        outer.forceUpdatePlayerStateAndItem();
        
        outer.showDialog( 2 );
    }
}
