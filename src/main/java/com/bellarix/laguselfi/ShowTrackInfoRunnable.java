/*
 * Sets up the activity's track-info state from the item alone, with title and description from the
 * item and empty artist, album, year and Shoutcast fields, then replaces dialog 3 with dialog 2.
 */
package com.bellarix.laguselfi;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio611945 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio611945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        // Drops the references to the pending metadata lookup.
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resets the saved scroll position so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
