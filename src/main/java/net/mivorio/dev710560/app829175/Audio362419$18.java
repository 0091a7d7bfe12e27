/*
 * Shows dialog 2 with only the item's title and description filled in, and artist, album, year and
 * Shoutcast left empty. Unlike the track-info listener, access$5600 runs here before the fields
 * are set.
 */
package net.mivorio.dev710560.app829175;

final class Audio362419$18 implements Runnable {

	final Audio362419 this$0;
	final net.mivorio.dev710560.app829175.AudioItem val$item;

	Audio362419$18(Audio362419 audio362419, net.mivorio.dev710560.app829175.AudioItem audioitem) {
		this$0 = audio362419;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio362419.access$5400(this$0);
        Audio362419.access$5600(this$0);
		this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio362419.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
