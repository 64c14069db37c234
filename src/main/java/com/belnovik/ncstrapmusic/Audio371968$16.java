package com.belnovik.ncstrapmusic;

final class Audio371968$16 implements MetadataTask.PlaylistListener
{
   final Audio371968 owner;
   final AudioItem item;

   Audio371968$16(Audio371968 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onPlaylistResult(PlaylistResult result)
   {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int status)
   {
      if (status == -3 || status == -1)
         owner.lastBadHtml = html;
   }
}
