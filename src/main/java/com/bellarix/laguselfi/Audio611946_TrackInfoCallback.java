package com.bellarix.laguselfi;

	/**
	 * This hands a fetched stream's info for its own item to Audio611946.
	 */
	final class Audio611946_TrackInfoCallback implements StreamMetadataTask.Listener {
	
		Audio611946_TrackInfoCallback(Audio611946 activity, AudioItem item){
			this.activity = activity;
			this.item = item;
		}

		final Audio611946 activity;
		final AudioItem item;
		
		@Override
		public final void onStreamInfoLoaded(StreamInfo info) {
			// The item is fixed at creation, not read from the screen at callback time.
			activity.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int code) {
			// Only result codes -3 and -1 remember the stream's URL as bad, so it is not fetched
			// again. Other errors are ignored.
			switch(code){
				case -3:
				case -1:
					activity.lastFailedUrl = url;
					break;
			}
		}

	}
