/*
 * Fills the activity's track-info fields from a TrackInfo result, fetches album art, sets
 * showingTrackInfo, then removes dialog 3 and the modal dialog and shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362424$17 implements TrackInfoListener {
    final Audio362424 activity;
    final AudioItem item;

    Audio362424$17(Audio362424 activity, AudioItem item) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.prepareForTrackInfo();
        // Title and description always come from the item, whatever the lookup returned.
        activity.trackInfoTitle = item.title;
        // A null result resets artist, album and year to empty strings, so no values remain from
        // an earlier track.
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
        activity.getAlbumArt();
        activity.showingTrackInfo = true;
        activity.removeModalDialog();
        activity.showDialog(2);
    }
}
