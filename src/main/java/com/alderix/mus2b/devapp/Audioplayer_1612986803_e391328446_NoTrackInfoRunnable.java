/*
 * Fallback for a track without metadata: it closes dialog 3, refreshes the player state and sets
 * the title from the AudioItem. It blanks artist, album, genre and comment, then marks the info as
 * shown and opens dialog 2.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986803_e391328446_NoTrackInfoRunnable
		implements Runnable {
	final Audioplayer_1612986803_e391328446 owner;
	final AudioItem item;

	Audioplayer_1612986803_e391328446_NoTrackInfoRunnable(
			Audioplayer_1612986803_e391328446 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackControls();
		owner.forceUpdatePlayerStateAndItem();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.showTrackControls();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
