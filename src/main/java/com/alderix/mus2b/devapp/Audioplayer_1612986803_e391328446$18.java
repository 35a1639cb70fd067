package com.alderix.mus2b.devapp;

final class Audioplayer_1612986803_e391328446$18
		implements Runnable {
	final Audioplayer_1612986803_e391328446 owner;
	final AudioItem item;

	Audioplayer_1612986803_e391328446$18(
			Audioplayer_1612986803_e391328446 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1612986803_e391328446
				.access$4500(owner);
		Audioplayer_1612986803_e391328446
				.access$4700(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		Audioplayer_1612986803_e391328446
				.access$4300(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
