package com.belnovik.ncstrapmusic;

/**
 * Opens dialog 2 with only the item's title and description, leaving artist, album, year and
 * Shoutcast fields empty.
 */
final class Audio371968$18 implements Runnable
{
   final Audio371968 owner;
   final AudioItem item;

   Audio371968$18(Audio371968 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.stopRefreshSpinner();
      owner.resetTrackInfoState();

      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
