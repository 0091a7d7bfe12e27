/*
 * Shows the track info dialog of an Audio362441 instance for one AudioItem with no fetched
 * metadata. Artist, album, year and shoutcast are cleared; title and description come from the
 * item.
 */
package net.mivorio.dev710560.app829175;

final class Audio362441$18 implements Runnable {
	
	// Enclosing instance
	final Audio362441 this$0;
	
	// Captured audio item
	final AudioItem item;

	Audio362441$18(Audio362441 enclosingInstance, AudioItem audioItem) {
		this$0 = enclosingInstance;
		item = audioItem;
	}

	@Override
	public final void run() {
    	this$0.removeDialog(3);
    	Audio362441.access$5400(this$0);
    	// Here access$5600 runs before the fields are filled, unlike the TrackInfoListener path,
    	// which calls it after them.
    	Audio362441.access$5600(this$0);
    	this$0.trackInfoTitle = item.c;
    	this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.d;
        Audio362441.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
