/*
 * Runnable that opens the track-info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast fields empty.
 */
package net.mivorio.dev710560.app829175;

final class Audio362185$18 implements Runnable {
	
	final Audio362185 outer;
	final AudioItem val$finalItem;
	
	Audio362185$18(Audio362185 outer, AudioItem paramItem) {
		super();
		this.outer = outer;
		val$finalItem = paramItem;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio362185.access$5400(this.outer);
		Audio362185.access$5600(this.outer);
		this.outer.trackInfoTitle = val$finalItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = val$finalItem.description;
		Audio362185.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
