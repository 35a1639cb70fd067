/*
 * Fallback for a track with no metadata: it closes dialog 3 and refreshes the player state, then
 * opens dialog 2 with the title and path from the AudioItem and album, artist, year and comment
 * set to empty strings.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976755_16d9b1dff8_NoTrackInfoRunnable
	implements Runnable
{
	final Audioplayer_1612976755_16d9b1dff8 outer;
	final AudioItem item;

	Audioplayer_1612976755_16d9b1dff8_NoTrackInfoRunnable (Audioplayer_1612976755_16d9b1dff8 outer,
		AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog(3);
		outer.hideTrackControls();

		outer.forceUpdatePlayerStateAndItem();

		outer.infoTitle = item.title;
		outer.infoAlbum = "";
		outer.infoArtist = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;

		outer.showTrackControls();

		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
