/*
 * Runnable that shows the item's title and description with empty artist, album, year and
 * Shoutcast fields. Unlike Audio362460$17, it dismisses the pending track info before filling the
 * fields, then refreshes the views and shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362460$18 implements Runnable {
    final Audio362460 activity;
    final AudioItem item;

    Audio362460$18(final Audio362460 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopProgressBlink();
        this.activity.dismissPendingTrackInfo();
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
