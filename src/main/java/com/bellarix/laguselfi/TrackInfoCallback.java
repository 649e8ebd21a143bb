package com.bellarix.laguselfi;

/**
 * Passes a metadata fetch result to the activity and keeps the page text for failure codes.
 */
final class TrackInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio611945 activity;
    final AudioItem item;

    TrackInfoCallback(Audio611945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only codes -1 and -3 keep the HTML; 0, -2 and all other codes are ignored.
        switch(code) {
        case -2:
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = html;
            break;
        }
    }
}
