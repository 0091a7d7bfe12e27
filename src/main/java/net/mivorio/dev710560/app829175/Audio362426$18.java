/*
 * Runnable that shows the owner's track-info dialog for one AudioItem with only its title and
 * description, blanking artist, album, year and Shoutcast. It follows the same steps as the
 * TrackInfoListener handles a null result, except that the refresh progress is hidden before the
 * fields are set.
 */
package net.mivorio.dev710560.app829175;

final class Audio362426$18 implements Runnable {
	
	private final AudioItem val$item;
	
	    final /* synthetic */Audio362426 owner;

	    Audio362426$18(final Audio362426 owner, final AudioItem item) {
	        super(); 
	        this.owner = owner;
	        val$item = item;
	    }

	    @Override
	    public final void run() {
	    	owner.removeDialog(3);
	    	owner.stopTitleBlink();
	    	owner.hideRefreshProgress();
			owner.infoTitle = val$item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoShoutcast = "";
			owner.infoDescription = val$item.description;
			owner.refreshTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	    }

}
