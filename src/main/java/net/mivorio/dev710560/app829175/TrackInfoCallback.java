package net.mivorio.dev710560.app829175;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio362177 audio;
	final AudioItem item;
	TrackInfoCallback(Audio362177 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the dialog, showing the item's title and description with
	 * artist, album and year blank.
	 */
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.stopTrackInfoRequest();
		audio.showDialog(2);
	}
}
