/*
 * Same steps as the TrackInfo callback, but with no lookup data: only the item's title and
 * description are kept, and artist, album, year and shoutcast are cleared before dialog 2 is
 * shown.
 */
package net.mivorio.dev710560.app829175;

final class Audio362424$18 implements Runnable {
    final Audio362424 activity;
    final AudioItem item;

    Audio362424$18(Audio362424 activity, AudioItem item) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.prepareForTrackInfo();
        activity.removeModalDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.getAlbumArt();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
