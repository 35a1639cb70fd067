/*
 * Fills the activity's info fields from a TrackInfo result and opens dialog 2 after closing dialog
 * 3. Title and path always come from the AudioItem given at construction, never from the
 * TrackInfo.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976755_16d9b1dff8_TrackInfoDialogListener
	implements TrackInfoListener
{
	final Audioplayer_1612976755_16d9b1dff8 outer;
	final AudioItem item;

	Audioplayer_1612976755_16d9b1dff8_TrackInfoDialogListener (Audioplayer_1612976755_16d9b1dff8 outer,
		AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.hideTrackControls();
		outer.infoTitle = item.title;

		// A null result blanks album, artist and year instead of failing.
		if (trackInfo != null)
		{
			outer.infoAlbum = trackInfo.album;
			outer.infoArtist = trackInfo.artist;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoAlbum = "";
			outer.infoArtist = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;

		outer.showTrackControls();

		outer.trackInfoShown = true;
		// This refresh runs after every field and trackInfoShown are set, so the new track's
		// values are already in place when it runs.
		outer.forceUpdatePlayerStateAndItem();
		outer.showDialog(2);
	}
}
