/*
 * A StreamMetadataTask listener bound to one activity and item: on success it passes the item and
 * the loaded stream info to the activity's showTrackInfo; on error it only records the URL, for
 * two codes.
 */
package com.bellarix.laguselfi;

final class Audio611943_TrackInfoCallback implements com.bellarix.laguselfi.StreamMetadataTask.Listener {
    final Audio611943 activity;
    final com.bellarix.laguselfi.AudioItem item;

    Audio611943_TrackInfoCallback(Audio611943 audio611943, com.bellarix.laguselfi.AudioItem audioItem) {
        this.activity = audio611943;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the failed URL. Every other failure is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastFailedUrl = url;
    }
}
