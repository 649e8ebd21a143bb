/*
 * Shows the track info dialog using only the item's title and description. It closes the progress
 * dialog and clears the activity's pending request. It also blanks the artist, album, year and
 * stream fields and resets the scroll to the top.
 */
package com.bellarix.laguselfi;

	final class Audio611946_ShowTrackInfoRunnable implements Runnable {
	
		Audio611946_ShowTrackInfoRunnable(Audio611946 activity, AudioItem item){
			this.activity = activity;
			this.item = item;
		}

		final Audio611946 activity;
		final AudioItem item;
		
		@Override
		public final void run() {
			activity.removeDialog(Audio611946.DIALOG_GETTING_TRACK_INFO);
			activity.currentTask = null;
			activity.pendingItem = null;
			
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist= "";
			activity.trackInfoAlbum= "";
			activity.trackInfoYear= "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(Audio611946.DIALOG_TRACK_INFO);

		}

	}
