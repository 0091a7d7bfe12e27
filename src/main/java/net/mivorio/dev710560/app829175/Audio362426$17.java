/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result and shows the info
 * dialog. The title and description always come from the item; artist, album and year come from
 * the result, or are blanked when it is null, and the Shoutcast field is always cleared.
 */
package net.mivorio.dev710560.app829175;

final class Audio362426$17 implements TrackInfoListener {
	
	private final AudioItem val$item;
	
	    final /* synthetic */Audio362426 owner;

	    Audio362426$17(final Audio362426 owner, final AudioItem item) {
	        super(); 
	        this.owner = owner;
	        val$item = item;
	    }

	    @Override
		public final void onTrackInfo(final TrackInfo ti) {
			owner.removeDialog(3);
			owner.stopTitleBlink();
			owner.infoTitle = val$item.title;
			if (ti != null) {
				owner.infoArtist = ti.artist;
				owner.infoAlbum = ti.album;
				owner.infoYear = ti.year;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			owner.infoShoutcast = "";
			owner.infoDescription = val$item.description;
			owner.refreshTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.hideRefreshProgress();
			// Shown only after the fields are refreshed and dialog 3 has been removed.
			owner.showDialog(2);
	    }

}
