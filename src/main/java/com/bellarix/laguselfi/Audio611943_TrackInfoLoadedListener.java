/*
 * A TrackInfoListener that removes dialog 3, clears the activity's pending task and item, and
 * fills the activity's track fields before showing dialog 2. The title and description come from
 * the item, and artist, album and year come from the TrackInfo.
 */
package com.bellarix.laguselfi;

final class Audio611943_TrackInfoLoadedListener implements com.bellarix.laguselfi.TrackInfoListener {
    final Audio611943 activity;
    final com.bellarix.laguselfi.AudioItem item;

    Audio611943_TrackInfoLoadedListener(Audio611943 audio611943, com.bellarix.laguselfi.AudioItem audioItem) {
        this.activity = audio611943;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.bellarix.laguselfi.TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        Audio611943 audio611943 = this.activity;
        AudioItem audioItem = this.item;
        audio611943.trackTitle = audioItem.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank instead of
        // left over from an earlier track.
        if (trackInfo != null) {
            audio611943.trackArtist = trackInfo.artist;
            audio611943.trackAlbum = trackInfo.album;
            audio611943.trackYear = trackInfo.year;
        } else {
            audio611943.trackArtist = "";
            audio611943.trackAlbum = "";
            audio611943.trackYear = "";
        }
        // Shoutcast is always blanked here, whatever the TrackInfo holds.
        this.activity.trackShoutcast = "";
        audio611943.trackDescription = audioItem.description;
        audio611943.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
