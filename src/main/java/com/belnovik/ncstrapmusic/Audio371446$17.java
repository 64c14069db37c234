package com.belnovik.ncstrapmusic;

final class Audio371446$17 implements TrackInfoCallback {
    final Audio371446 this$0;
    final AudioItem val$item;

    Audio371446$17(Audio371446 audio371446, AudioItem audioitem) {
        this$0 = audio371446;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are cleared first so
        // populateTrackInfo starts from empty.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no track info the title and description still come from the item, and the other
        // fields are blank.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfo();
        // Visibility is set before refreshTrackInfo so that the refresh sees it.
        this$0.trackInfoVisible = true;
        this$0.refreshTrackInfo();
        this$0.showDialog(2);
    }
}
