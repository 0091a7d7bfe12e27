/*
 * Listens for the result of a Shoutcast info fetch for one audio item. It records the URL on some
 * errors and hands loaded info back to the Audio362444 instance.
 */
package net.mivorio.dev710560.app829175;

final class Audio362444$16 implements ShoutcastInfoFetcher.PickerListener
{
  final /* synthetic */ Audio362444 audio;
  final /* synthetic */ AudioItem item;
  
    Audio362444$16(Audio362444 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }	

   @Override
   public final void onHtmlError(String url, int errCode)
   {
		// Only error codes -3 and -1 record the URL; any other code is ignored.
		if (errCode == -3 || errCode == -1)
		{
			this.audio.errorUrl = url;
		}
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info)
   {
	   Audio362444.access$3300(this.audio, this.item, info);
   }
}
