/*
 * Runnable that shows dialog 2 for an item using only its title and description. Artist, album,
 * year and Shoutcast fields are cleared.
 */
package net.mivorio.dev710560.app829175;

final class Audio362444$18 implements Runnable
{
   final /* synthetic */ Audio362444 audio;
   final /* synthetic */ AudioItem item;
   
   Audio362444$18(Audio362444 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }	

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      Audio362444.access$5400(this.audio);
	  Audio362444.access$5600(this.audio);
	  this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio362444.access$5100(this.audio);
      // The flag is set just before showDialog(2), as in the TrackInfo listener.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
