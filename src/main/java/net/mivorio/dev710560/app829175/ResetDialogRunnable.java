/*
 * Resets the activity's track info to the item's title and description, with empty artist, album,
 * year and stream fields. It then removes dialog 3 and the album art and shows dialog 2.
 * formatTrackInfo runs after every field is set and before showDialog.
 */
package net.mivorio.dev710560.app829175;

/**
 * Shows the track info dialog without artist, album or year.
 */
final class ResetDialogRunnable implements Runnable
{
	private final AudioItem item;
	private final Audio362438 activity;
	
	ResetDialogRunnable(Audio362438 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.saveShoutcastInfo();
		activity.removeAlbumArt();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
