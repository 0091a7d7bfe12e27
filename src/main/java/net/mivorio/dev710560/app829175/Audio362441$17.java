/*
 * Fills the track info fields of an Audio362441 instance from a TrackInfoListener result for one
 * AudioItem, then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev710560.app829175;

/*
 * TrackInfoListener implementation
 */
final class Audio362441$17 implements TrackInfoListener 
{
	
	// Enclosing instance
	final Audio362441 this$0;
	
	// Captured audio item
	final AudioItem item;

	Audio362441$17(Audio362441 enclosingInstance, AudioItem audioItem) {
		this$0 = enclosingInstance;
		item = audioItem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	this$0.removeDialog(3);
    	Audio362441.access$5400(this$0);
    	this$0.trackInfoTitle = item.c;
    	// A null result leaves artist, album and year empty; title and description always come
    	// from the captured item.
    	if (trackInfo != null) {
    		this$0.trackInfoArtist = trackInfo.c;
    		this$0.trackInfoAlbum = trackInfo.d;
    		this$0.trackInfoYear = trackInfo.e;
    	}
    	else {
    		this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
    	}
    	this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.d;
        Audio362441.access$5100(this$0);
        // showingTrackInfo is set only after all the fields are filled, and just before the dialog
        // is shown.
        this$0.showingTrackInfo = true;
        Audio362441.access$5600(this$0);
        this$0.showDialog(2);
    }
}
