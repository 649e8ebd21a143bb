package com.bellarix.laguselfi;

/**
 * Shows the track info dialog using only the item's own title and description, with the other
 * fields cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio611945 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio611945 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Runs before the fields are set here, so it sees the reset values.
        activity.refreshTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
