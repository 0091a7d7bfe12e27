/*
 * Runnable that opens the same track-info display as the TrackInfoListener, but with no lookup
 * result: only title and location come from the item, and artist, album, genre and comment are
 * left blank.
 */
package net.mivorio.dev710560.app829175;

final class Audio362182$18
    implements java.lang.Runnable
{
    final net.mivorio.dev710560.app829175.Audio362182 activity;
    final net.mivorio.dev710560.app829175.AudioItem item;
    
    Audio362182$18(net.mivorio.dev710560.app829175.Audio362182 activity, net.mivorio.dev710560.app829175.AudioItem util) {
        this.activity = activity;
        this.item = util;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        net.mivorio.dev710560.app829175.Audio362182.access$5400(this.activity);
        // Here access$5600 runs before the fields are filled, whereas the listener calls it after
        // setting trackInfoDialogOpen.
        net.mivorio.dev710560.app829175.Audio362182.access$5600(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        net.mivorio.dev710560.app829175.Audio362182.access$5100(this.activity);
        this.activity.trackInfoDialogOpen = true;
        this.activity.showDialog(2);
    }
}
