/*
 * Fills an Audio362180's track-info fields for one AudioItem from a TrackInfo lookup and then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the result, or become empty strings when it is null.
 */
package net.mivorio.dev710560.app829175;

final class Audio362180$17 implements TrackInfoListener {
    final Audio362180 owner;
    final AudioItem item;

    Audio362180$17(Audio362180 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        Audio362180.access$5400(owner);
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on both branches, since only TrackInfo fields are available here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio362180.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio362180.access$5600(owner);
        // Show the dialog with the track info gui.
        owner.showDialog(2);
    }
}
