/*
 * Fills the activity's track fields for one item from fetched track info, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item, while artist, album and
 * year come from the info or become empty strings when it is null, and the Shoutcast field is
 * always cleared.
 */
package net.mivorio.dev710560.app829175;

final class Audio362446$17 implements TrackInfoListener {
	final Audio362446 audio;
	final AudioItem item;

	Audio362446$17(Audio362446 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio362446.clearPendingTrackInfo(this.audio);
		this.audio.trackTitle = this.item.title;
		if(info != null) {
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackYear = info.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}

		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio362446.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio362446.updateTrackInfoState(this.audio);
		this.audio.showDialog(2);
	}
}
