/*
 * A Runnable that removes dialog 3, clears the activity's pending task and item, fills the
 * activity's track fields from the item's title and description alone, blanks the remaining
 * fields, resets the info scroll position and shows dialog 2.
 */
package com.bellarix.laguselfi;

final class Audio611943_ShowTrackInfoRunnable implements Runnable {
    final Audio611943 activity;
    final AudioItem item;

    Audio611943_ShowTrackInfoRunnable(Audio611943 audio611943, AudioItem audioItem) {
        this.activity = audio611943;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;

        Audio611943 audio611943 = this.activity;
        AudioItem audioItem = this.item;

        audio611943.trackTitle = audioItem.title;
        // No metadata is available on this path, so artist, album, year and shoutcast are blanked
        // rather than left over from the previous track.
        audio611943.trackArtist = "";
        audio611943.trackAlbum = "";
        audio611943.trackYear = "";
        audio611943.trackShoutcast = "";
        audio611943.trackDescription = audioItem.description;
        audio611943.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
