package com.alderix.mus2b.devapp;

final class TrackInfoShownListener implements TrackInfoListener {
			
			final AudioPlayerActivity owner;
			final AudioItem item;
			
			TrackInfoShownListener(
				final AudioPlayerActivity audioplayer,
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
				owner.trackInfoTitle = item.title;
				// A null info still shows the dialog, with blank artist, album and genre.
				if (info == null) {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoGenre = "";
				} else {
					owner.trackInfoArtist = info.artist;
					owner.trackInfoAlbum = info.album;
					owner.trackInfoGenre = info.genre;
				}
				owner.trackInfoComment = "";
				owner.trackInfoLocation = item.location;
				owner.showTrackControls();
				owner.trackInfoReady = true;
				// Runs after trackInfoReady is set so the refresh sees the new details before
				// dialog 2 opens.
				owner.forceUpdatePlayerStateAndItem();
				owner.showDialog(2);
			}
		}
