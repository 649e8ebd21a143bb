/*
 * Fills the owner's track-info fields from an audio item alone, leaving artist, album, year and
 * shoutcast blank, then swaps the progress dialog for the track-info dialog.
 */
package com.bellarix.laguselfi;

final class Audio611942_ShowTrackInfoRunnable
        implements Runnable {

    @Override
    public final void run(){
        // The pending task and item are cleared so the owner treats the lookup as finished.
        owner.removeDialog(Audio611942.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio611942.DIALOG_TRACK_INFO);
    }

    Audio611942_ShowTrackInfoRunnable(Audio611942 audio611942, AudioItem audioItem){
        super();
        owner = audio611942;
        item = audioItem;
    }

    final Audio611942 owner;
    final AudioItem item;
}
