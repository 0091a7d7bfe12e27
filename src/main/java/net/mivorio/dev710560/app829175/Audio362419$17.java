/*
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2. Title and description
 * always come from the item. Artist, album and year come from the result, or become empty strings
 * when it is null.
 */
package net.mivorio.dev710560.app829175;

final class Audio362419$17 implements net.mivorio.dev710560.app829175.TrackInfoListener {

	final Audio362419 this$0;
	final net.mivorio.dev710560.app829175.AudioItem val$item;

	Audio362419$17(Audio362419 audio362419, net.mivorio.dev710560.app829175.AudioItem audioitem) {
		this$0 = audio362419;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(net.mivorio.dev710560.app829175.TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio362419.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
		}
        // The Shoutcast field is cleared whether or not info arrived.
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio362419.access$5100(this$0);
		this$0.showingTrackInfo = true;
        Audio362419.access$5600(this$0);
        this$0.showDialog(2);
	}
}
