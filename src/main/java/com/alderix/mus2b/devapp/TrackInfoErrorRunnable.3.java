package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
				
				final AudioPlayerActivity owner;
				
				TrackInfoErrorRunnable(
					final AudioPlayerActivity audioplayer
				) {
					super();
					owner = audioplayer;
				}
							
				@Override
				public void run() {
					// dialog 3 shows progress while fetching track info
			    	owner.removeDialog(3);
					// Only the progress dialog is removed; the track info fields and controls are
					// left as they were.
					Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
