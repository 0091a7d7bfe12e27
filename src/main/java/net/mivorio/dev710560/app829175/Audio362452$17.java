/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, persists them
 * with saveTrackInfo and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev710560.app829175;

final class Audio362452$17 implements TrackInfoListener {
	final Audio362452 this$0;
	final AudioItem item;
	
	Audio362452$17(Audio362452 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.removePreviousDialogs();
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; the title and description always come from
		// the item, and the Shoutcast field is always cleared.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.saveTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showPreviousDialog();
		this$0.showDialog(2);
	}
}
