/*
 * Fills the owner's track-info fields when info for one AudioItem arrives, then shows dialog 2
 * after removing dialog 3; a null info blanks artist, album and year.
 */
package net.mivorio.dev710560.app829175;

final class Audio362173$17 implements TrackInfoListener {
    final Audio362173 owner;
    final AudioItem item;

	Audio362173$17(Audio362173 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio362173.access$5400(owner);

		// Get rid of any prior displayed info
        owner.trackInfoTitle = this.item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whether or not info arrived.
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
		Audio362173.access$5100(owner);
		owner.showingTrackInfo = true;

		// Runs after the fields are filled, unlike the Runnable in Audio362173$18.
		Audio362173.access$5600(owner);
		owner.showDialog(2);
	}

}
