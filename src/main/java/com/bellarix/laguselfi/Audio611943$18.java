package com.bellarix.laguselfi;

final class Audio611943$18 implements Runnable {
    final Audio611943 activity;
    final AudioItem item;

    Audio611943$18(Audio611943 audio611943, AudioItem audioItem) {
        this.activity = audio611943;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description. Every fetched
        // field is set to an empty string.
        this.activity.removeDialog(3);
        Audio611943.access$5300(this.activity);
        Audio611943.access$5500(this.activity);

        Audio611943 audio611943 = this.activity;
        AudioItem audioItem = this.item;

        // These fields are set after access$5500 runs, whereas the track-info callback sets them
        // before it.
        audio611943.trackTitle = audioItem.title;
        audio611943.trackArtist = "";
        audio611943.trackAlbum = "";
        audio611943.trackYear = "";
        audio611943.trackShoutcast = "";
        audio611943.trackDescription = audioItem.description;
        Audio611943.access$5100(audio611943);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
