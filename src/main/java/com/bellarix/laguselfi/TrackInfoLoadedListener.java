/*
 * Stores a TrackInfo result in the activity, taking artist, album and year from the result and
 * title and description from the AudioItem, then replaces dialog 3 with dialog 2.
 */
package com.bellarix.laguselfi;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio611945 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio611945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves the three metadata fields empty, which matches what
        // ShowTrackInfoRunnable sets.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
