/*
 * Fills the outer activity's info fields from the item alone, with title and path set and every
 * tag blank. It then replaces dialog 3 with dialog 2. The player state is refreshed before the
 * fields are set.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986928_1aa9037ab2_NoTrackInfoRunnable
		implements Runnable {
	final Audioplayer_1612986928_1aa9037ab2 outer;

	final AudioItem item;

	Audioplayer_1612986928_1aa9037ab2_NoTrackInfoRunnable(
			Audioplayer_1612986928_1aa9037ab2 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackControls();
		outer.forceUpdatePlayerStateAndItem();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.showTrackControls();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
