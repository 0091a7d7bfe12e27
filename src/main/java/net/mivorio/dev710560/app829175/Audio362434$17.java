/*
 * Handles fetched track info for one AudioItem. It removes dialog 3, fills the outer screen's info
 * fields from the item and the TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362434$17 implements TrackInfoListener {
	final Audio362434 this$0;
	final AudioItem val$mediaItem;

	Audio362434$17(Audio362434 audio, AudioItem item) {
		this$0 = audio;
		val$mediaItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio362434.access$5400(this.this$0);
		this.this$0.infoTitle = this.val$mediaItem.title;

        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null){
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }else{
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }

		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$mediaItem.description;

		Audio362434.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio362434.access$5600(this.this$0);
		this.this$0.showDialog(2);
    }
}
