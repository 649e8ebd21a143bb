/*
 * Fills the activity's track info dialog from a lookup result. Artist, album and year come from
 * the result, or are blanked when it is null, while the title and description come from the item.
 */
package com.bellarix.laguselfi;

	final class Audio611946_TrackInfoLoadedListener implements TrackInfoListener {
	
		Audio611946_TrackInfoLoadedListener(Audio611946 activity, AudioItem item){
			this.activity = activity;
			this.item = item;
		}

		final Audio611946 activity;
		final AudioItem item;
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(Audio611946.DIALOG_GETTING_TRACK_INFO);
			// Clearing the task and the pending item marks the lookup as finished before the
			// dialog opens.
			activity.currentTask = null;
			activity.pendingItem = null;

			activity.trackInfoTitle = item.title;
			if (trackInfo != null){
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist= "";
				activity.trackInfoAlbum= "";
				activity.trackInfoYear= "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// A newly opened info dialog starts scrolled to the top.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(Audio611946.DIALOG_TRACK_INFO);
		}

	}
