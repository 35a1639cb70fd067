package com.alderix.mus2b.devapp;

final class TrackInfoShownListener implements TrackInfoListener {
			
			final AudioplayerActivity owner;
			final AudioItem item;
			
			TrackInfoShownListener(
				final AudioplayerActivity audioplayer,
				final AudioItem item
			) {
				super();
				owner = audioplayer;
				this.item = item;
			}
						
			@Override
			public void onTrackInfo(final TrackInfo info) {
				// dialog 3 shows progress while fetching track info, dialog 2 shows the track info
		    	owner.removeDialog(3);
				owner.hideTrackControls();
				owner.infoTitle = item.title;
				// A null info still shows the dialog, with blank artist, album and genre.
				if (info == null) {
					owner.infoArtist = "";
					owner.infoAlbum = "";
					owner.infoGenre = "";
				} else {
					owner.infoArtist = info.artist;
					owner.infoAlbum = info.album;
					owner.infoGenre = info.genre;
				}
				owner.infoComment = "";
				owner.infoPath = item.path;
				owner.showTrackControls();
				owner.trackInfoShown = true;
				// Runs after trackInfoShown is set so the refresh sees the new details before
				// dialog 2 opens.
				owner.forceUpdatePlayerStateAndItem();
				owner.showDialog(2);
			}
		}
