/*
 * Shows the track dialog with only the item's title and description, clearing the artist, album,
 * year and Shoutcast fields.
 */
package net.mivorio.dev710560.app829175;

final class Audio362446$18 implements Runnable {
	final Audio362446 audio;
	final AudioItem item;

	Audio362446$18(Audio362446 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio362446.clearPendingTrackInfo(this.audio);
		// Unlike the track-info listener, this calls updateTrackInfoState before the fields are
		// filled and before showingTrackInfo is set.
		Audio362446.updateTrackInfoState(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio362446.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
