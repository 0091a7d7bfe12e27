/*
 * Track-info callback that removes dialog 3, stops the progress blink, fills the activity's
 * track-info fields from the item and the returned TrackInfo, and then shows dialog 2. A null
 * TrackInfo gives empty artist, album and year, and the Shoutcast field is always cleared.
 */
package net.mivorio.dev710560.app829175;

final class Audio362460$17 implements TrackInfoListener {
    final Audio362460 activity;
    final AudioItem item;

    Audio362460$17(final Audio362460 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopProgressBlink();
        this.activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The fields are set before this call so the refreshed views show the new values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.dismissPendingTrackInfo();
        this.activity.showDialog(2);
    }
}
