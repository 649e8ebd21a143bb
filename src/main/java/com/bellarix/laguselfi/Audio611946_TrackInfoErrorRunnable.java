/*
 * Closes the progress dialog shown while track info is fetched and shows a long toast saying the
 * info could not be loaded.
 */
package com.bellarix.laguselfi;

import android.widget.Toast;

	final class Audio611946_TrackInfoErrorRunnable implements Runnable {
	
		Audio611946_TrackInfoErrorRunnable(Audio611946 activity){
			this.activity = activity;
		}

		final Audio611946 activity;

		@Override
		public final void run() {
			activity.removeDialog(Audio611946.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
