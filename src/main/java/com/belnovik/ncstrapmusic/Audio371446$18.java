package com.belnovik.ncstrapmusic;

final class Audio371446$18 implements Runnable {
    final Audio371446 this$0;
    final AudioItem val$item;

    Audio371446$18(Audio371446 audio371446, AudioItem audioitem) {
        this$0 = audio371446;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Unlike the track-info callback, the refresh here runs before the fields are filled and
        // before trackInfoVisible is set.
        this$0.refreshTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfo();
        this$0.trackInfoVisible = true;
        this$0.showDialog(2);
    }
}
