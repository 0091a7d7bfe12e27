/*
 * Callback for a track-info lookup on one AudioItem: it closes dialog 3, fills the activity's info
 * fields from the item and from the returned TrackInfo, marks the track-info dialog open and shows
 * dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362182$17
    implements net.mivorio.dev710560.app829175.TrackInfoListener
{
    final net.mivorio.dev710560.app829175.Audio362182 activity;
    final net.mivorio.dev710560.app829175.AudioItem item;
    
    Audio362182$17(net.mivorio.dev710560.app829175.Audio362182 activity, net.mivorio.dev710560.app829175.AudioItem util) {
        this.activity = activity;
        this.item = util;
    }
    
    @Override
    public final void onTrackInfo(net.mivorio.dev710560.app829175.TrackInfo info) {
        this.activity.removeDialog(3);
        net.mivorio.dev710560.app829175.Audio362182.access$5400(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre blank; title and
        // location always come from the item.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        net.mivorio.dev710560.app829175.Audio362182.access$5100(this.activity);
        this.activity.trackInfoDialogOpen = true;
        net.mivorio.dev710560.app829175.Audio362182.access$5600(this.activity);
        this.activity.showDialog(2);
    }
}
