package com.bellarix.laguselfi;

/**
 * When track info arrives, this closes dialog 3 and shows dialog 2 filled with the item's title
 * and description plus any fetched tags.
 */
final class Audio611942$17
        implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo _trackInfo){
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if(_trackInfo != null){
            owner.trackInfoArtist = _trackInfo.artist;
            owner.trackInfoAlbum = _trackInfo.album;
            owner.trackInfoYear = _trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio611942$17(Audio611942 audio611942, AudioItem audioItem){
        super();
        owner = audio611942;
        item = audioItem;
    }

    final Audio611942 owner;
    final AudioItem item;
}
