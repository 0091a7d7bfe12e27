/*
 * Fallback Runnable that removes dialog 3, then shows dialog 2 with only the item's title and
 * description, clearing artist, album, year and Shoutcast.
 */
package net.mivorio.dev710560.app829175;

final class Audio362173$18 implements Runnable {
    final Audio362173 owner;
    final AudioItem item;

	Audio362173$18(Audio362173 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio362173.access$5400(owner);
		// Called here before the fields are set, the reverse of the order in the track-info
		// listener.
		Audio362173.access$5600(owner);
		// Get rid of any prior displayed info
        owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
		Audio362173.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
