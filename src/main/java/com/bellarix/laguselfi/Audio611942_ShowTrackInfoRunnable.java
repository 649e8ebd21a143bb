package com.bellarix.laguselfi;

/**
 * Fallback that shows the track info dialog with only the item's title and description, leaving
 * the tag fields blank.
 */
final class Audio611942_ShowTrackInfoRunnable
        implements Runnable {

    @Override
    public final void run(){
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    Audio611942_ShowTrackInfoRunnable(Audio611942 audio611942, AudioItem audioItem){
        super();
        owner = audio611942;
        item = audioItem;
    }

    final Audio611942 owner;
    final AudioItem item;
}
