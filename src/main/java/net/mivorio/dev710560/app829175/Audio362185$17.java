/*
 * Receives track info for one AudioItem, removes dialog 3, fills the outer object's trackInfo
 * fields from the item and the TrackInfo, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362185$17 implements TrackInfoListener {
	
	final Audio362185 outer;
	final AudioItem item;
	
	Audio362185$17(Audio362185 outer, AudioItem audioItem) {
		super();
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramID3Info) {
		this.outer.removeDialog(3);
		Audio362185.access$5400(this.outer);
		this.outer.trackInfoTitle = item.title;
		// A null TrackInfo blanks the artist, album and year fields, so values from an earlier
		// track are not shown.
		if (paramID3Info != null) {
			this.outer.trackInfoArtist = paramID3Info.artist;
			this.outer.trackInfoAlbum = paramID3Info.album;
			this.outer.trackInfoYear = paramID3Info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		Audio362185.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio362185.access$5600(this.outer);
		this.outer.showDialog(2);
	}
}
