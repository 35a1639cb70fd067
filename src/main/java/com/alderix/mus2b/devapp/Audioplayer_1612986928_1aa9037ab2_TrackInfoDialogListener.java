/*
 * Turns the tags reported for one item into the outer activity's info fields, then replaces dialog
 * 3 with dialog 2. Title and path always come from the item. Artist, album and genre come from the
 * info, or are blanked when it is null. The player state is refreshed only after every field is
 * set.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986928_1aa9037ab2_TrackInfoDialogListener implements TrackInfoListener {
	final Audioplayer_1612986928_1aa9037ab2 outer;

	final AudioItem item;

	Audioplayer_1612986928_1aa9037ab2_TrackInfoDialogListener(
			Audioplayer_1612986928_1aa9037ab2 outer0, AudioItem item0) {
		outer = outer0;
		item = item0;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.hideTrackControls();
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.showTrackControls();
		outer.trackInfoShown = true;
		outer.forceUpdatePlayerStateAndItem();
		outer.showDialog(2);
	}
}
