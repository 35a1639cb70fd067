package com.alderix.mus2b.devapp;

final class TrackInfoEmptyRunnable implements Runnable {
				
				final AudioplayerActivity owner;
				final AudioItem item;
				
				TrackInfoEmptyRunnable(
					final AudioplayerActivity audioplayer,
					final AudioItem item
				) {
					super();
					owner = audioplayer;
					this.item = item;
				}
							
				@Override
				public void run() {
					// dialog 3 shows progress while fetching track info, dialog 2 shows the track info
			    	owner.removeDialog(3);
					owner.hideTrackControls();
					// Unlike TrackInfoShownListener, the refresh runs before the fields are set
					// and trackInfoShown is true, so it sees the previous details.
					owner.forceUpdatePlayerStateAndItem();
					owner.infoTitle = item.title;
					owner.infoArtist = "";
					owner.infoAlbum = "";
					owner.infoGenre = "";
					owner.infoComment = "";
					owner.infoPath = item.path;
					owner.showTrackControls();
					// Set just before showDialog(2) so the dialog reads the cleared fields.
					owner.trackInfoShown = true;
					owner.showDialog(2);
				}
			}
