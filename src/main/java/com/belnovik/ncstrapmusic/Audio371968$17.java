package com.belnovik.ncstrapmusic;

final class Audio371968$17 implements TrackInfoCallback
{
   final Audio371968 owner;
   final AudioItem item;

   Audio371968$17(Audio371968 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      owner.removeDialog(3);
      owner.stopRefreshSpinner();

      // A null info still opens the dialog, with artist, album and year blanked so nothing from
      // the previous track shows.
      owner.trackInfoTitle = item.title;
      if (info != null)
      {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      // Views are filled before showDialog(2) so the dialog opens with this item's fields.
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.resetTrackInfoState();
      owner.showDialog(2);
   }
}
