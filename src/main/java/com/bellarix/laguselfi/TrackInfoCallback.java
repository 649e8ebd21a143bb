package com.bellarix.laguselfi;

/**
 * Passes a stream status result to the activity and keeps the failed URL for failure codes.
 */
final class TrackInfoCallback implements StreamMetadataTask.Listener {
    final Audio611945 activity;
    final AudioItem item;

    TrackInfoCallback(Audio611945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the URL; 0, -2 and all other codes are ignored.
        switch(code) {
        case -2:
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            activity.lastFailedUrl = url;
            break;
        }
    }
}
