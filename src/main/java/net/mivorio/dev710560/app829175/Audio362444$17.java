/*
 * Fills the track info fields of Audio362444 for one item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362444$17 implements TrackInfoListener
{
  final /* synthetic */ Audio362444 audio;
  final /* synthetic */ AudioItem item;
  
   Audio362444$17(Audio362444 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }	

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.audio.removeDialog(3);
      Audio362444.access$5400(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings.
      if (trackInfo != null)
      {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      // The Shoutcast field is cleared in both branches, and title and description always come
      // from the item.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio362444.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      Audio362444.access$5600(this.audio);
      this.audio.showDialog(2);
   }
}
