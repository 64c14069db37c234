package com.belnovik.ncstrapmusic;

final class Audio371446$16 implements PlaylistFetcher.PlaylistListener {
    final Audio371446 this$0;
    final AudioItem val$item;

    Audio371446$16(Audio371446 audio371446, AudioItem audioitem) {
        this$0 = audio371446;
        val$item = audioitem;
    }

    @Override
    public final void onPlaylistError(String s, int i) {
        // Only error codes -3 and -1 record s in lastBadHtml. All other errors are dropped here.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onPlaylistLoaded(PlaylistResult playlistresult) {
        this$0.loadTrackInfo(val$item, playlistresult);
    }
}
