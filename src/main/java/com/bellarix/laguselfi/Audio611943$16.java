package com.bellarix.laguselfi;

final class Audio611943$16 implements com.bellarix.laguselfi.StreamMetadataTask.Listener {
    final Audio611943 activity;
    final com.bellarix.laguselfi.AudioItem item;

    Audio611943$16(Audio611943 audio611943, com.bellarix.laguselfi.AudioItem audioItem) {
        this.activity = audio611943;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only error codes -3 and -1 keep the failed URL. Every other failure is ignored.
        if (errCode != -3 && errCode != -1) {
            return;
        }
        this.activity.lastBadHtml = html;
    }
}
