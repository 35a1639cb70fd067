/*
 * Applies a track-info reply for the AudioItem captured at construction: it closes dialog 3 and
 * sets the title from the item and artist, album and genre from the reply. Then it refreshes the
 * player state and opens dialog 2.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986803_e391328446_TrackInfoDialogListener
		implements TrackInfoListener {
	final Audioplayer_1612986803_e391328446 owner;
	final AudioItem item;

	Audioplayer_1612986803_e391328446_TrackInfoDialogListener(
			Audioplayer_1612986803_e391328446 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackControls();
		owner.infoTitle = item.title;
		// The null case is tested first here: a missing reply blanks artist, album and genre.
		if (trackInfo == null) {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		} else {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		// The comment is emptied on both paths.
		owner.infoComment = "";
		owner.showTrackControls();
		owner.trackInfoShown = true;
		owner.forceUpdatePlayerStateAndItem();
		owner.showDialog(2);
	}
}
