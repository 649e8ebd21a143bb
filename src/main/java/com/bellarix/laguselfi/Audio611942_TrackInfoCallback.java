/*
 * Passes one item's stream metadata to the owner's showTrackInfoDialog. On error, codes -1 and -3
 * record the URL in lastFailedUrl, and any other code is ignored.
 */
package com.bellarix.laguselfi;

final class Audio611942_TrackInfoCallback
        implements StreamMetadataTask.Listener{

    Audio611942_TrackInfoCallback(Audio611942 audio611942, AudioItem audioItem){
        super();
        owner = audio611942;
        item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo){
        owner.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code){
        if(code == -1 || code == -3)
            owner.lastFailedUrl = url;
    }

    final Audio611942 owner;
    final AudioItem item;
}
