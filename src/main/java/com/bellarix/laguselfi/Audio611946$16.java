package com.bellarix.laguselfi;

	final class Audio611946$16 implements MetadataFetchTask.ResultCallback {
	
		Audio611946$16(Audio611946 activity, AudioItem item){
			this.activity = activity;
			this.item = item;
		}

		final Audio611946 activity;
		final AudioItem item;
		
		@Override
		public final void onResult(StreamInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String resultHtml, int resultCode) {
			// Only result codes -3 and -1 keep the returned HTML for later inspection. Other
			// errors are ignored.
			switch(resultCode){
				case -3:
				case -1:
					activity.lastBadHtml = resultHtml;
					break;
			}
		}

	}
