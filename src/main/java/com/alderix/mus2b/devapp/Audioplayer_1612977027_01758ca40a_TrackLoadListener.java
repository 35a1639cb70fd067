/*
 * Carries one AudioItem through an AudioLoader request: onLoaded forwards that item with the
 * result to the activity's onAudioLoaded, and onLoadFailed touches nothing but lastErrorMessage.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612977027_01758ca40a_TrackLoadListener implements AudioLoader.AudioLoadListener {
	final Audioplayer_1612977027_01758ca40a			      outer;
    final AudioItem						item;

    Audioplayer_1612977027_01758ca40a_TrackLoadListener( final Audioplayer_1612977027_01758ca40a outer, final AudioItem item ) { this.outer = outer; this.item = item; }

    @Override
	public final void onLoaded( final AudioResult result )
    { outer.onAudioLoaded( item, result ); }
	@Override
	public final void onLoadFailed( String error, int code )
    {
		// Only codes -3 and -1 keep their message; every other error is dropped.
		if( code == -3 || code == -1 ) { outer.lastErrorMessage = error; }
    }
}
