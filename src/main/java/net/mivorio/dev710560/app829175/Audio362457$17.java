/*
 * Receives track info for one AudioItem, fills the activity's track fields from the item and the
 * info, and then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev710560.app829175;

final class Audio362457$17 implements TrackInfoListener
{
    final Audio362457 activity;
    final AudioItem     item;

    Audio362457$17(final Audio362457 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio362457.access$5400(this.activity);
        this.activity.trackTitle = this.item.title;
        // With no track info, the artist, album and genre fields become empty strings. The title
        // and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio362457.access$5100(this.activity);
        // The flag is set after access$5100 and before access$5600 and showDialog, so both calls
        // after it run with trackInfoReady true.
        this.activity.trackInfoReady = true;
        Audio362457.access$5600(this.activity);
        this.activity.showDialog(2);
    }
}
