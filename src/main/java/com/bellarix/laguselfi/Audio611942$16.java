package com.bellarix.laguselfi;

/**
 * Metadata callback that passes a fetched stream's info to the owning activity for this item.
 */
final class Audio611942$16
        implements StreamMetadataTask.Listener{

    Audio611942$16(Audio611942 audio611942, AudioItem audioItem){
        super();
        owner = audio611942;
        item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo){
        owner.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onError(String streamUrl, int errorCode){
        // Only error codes -1 and -3 record the URL as the last failure; other codes are ignored.
        if(errorCode == -1 || errorCode == -3)
            owner.lastFailedUrl = streamUrl;
    }

    final Audio611942 owner;
    final AudioItem item;
}
