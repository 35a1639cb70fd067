package com.alderix.mus2b.devapp;

final class TrackInfoEmptyRunnable implements Runnable {
				
				final AudioPlayerActivity owner;
				final AudioItem item;
				
				TrackInfoEmptyRunnable(
					final AudioPlayerActivity audioplayer,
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
					// and trackInfoReady is true, so it sees the previous details.
					owner.forceUpdatePlayerStateAndItem();
					owner.trackInfoTitle = item.title;
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoGenre = "";
					owner.trackInfoComment = "";
					owner.trackInfoLocation = item.location;
					owner.showTrackControls();
					// Set just before showDialog(2) so the dialog reads the cleared fields.
					owner.trackInfoReady = true;
					owner.showDialog(2);
				}
			}
