/*
 * Receives the looked-up tags for one item and shows them in the owner's track-info dialog after
 * closing the progress dialog. Title and description come from the item and artist, album and year
 * come from the tags. The shoutcast field is always blanked.
 */
package com.bellarix.laguselfi;

final class Audio611942_TrackInfoLoadedListener
        implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        owner.removeDialog(Audio611942.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null){
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio611942.DIALOG_TRACK_INFO);
    }

    Audio611942_TrackInfoLoadedListener(Audio611942 audio611942, AudioItem audioItem){
        super();
        owner = audio611942;
        item = audioItem;
    }

    final Audio611942 owner;
    final AudioItem item;
}
