/*
 * Fills the activity's track info from a fetched TrackInfo for one item and shows it, replacing
 * dialog 3 with dialog 2. Title and description always come from the item. A null TrackInfo leaves
 * artist, album and year as empty strings, as in ResetDialogRunnable. Here the album art is
 * removed just before the dialog is shown.
 */
package net.mivorio.dev710560.app829175;

/**
 * Callback receiving fetched track information.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	private final AudioItem item;
	private final Audio362438 activity;
	
	TrackInfoCallback(Audio362438 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.saveShoutcastInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		activity.removeAlbumArt();
		activity.showDialog(2);
	}
}
