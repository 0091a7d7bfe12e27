/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package net.mivorio.dev710560.app829175;

final class Audio362180$18 implements Runnable {
    final Audio362180 owner;
    final AudioItem item;

    Audio362180$18(Audio362180 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio362180.access$5400(owner);
        // Here access$5600 runs before the fields are set, while Audio362180$17 calls it after.
        Audio362180.access$5600(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio362180.access$5100(owner);
        owner.showingTrackInfo = true;
        // Show the dialog with the track info gui.
        owner.showDialog(2);
    }
}
