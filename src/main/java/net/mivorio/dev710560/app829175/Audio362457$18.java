/*
 * Runnable that fills the activity's track fields for one AudioItem without any track info: title
 * and description come from the item and every other field is blank. It then shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362457$18 implements Runnable
{
    final Audio362457 activity;
    final AudioItem     item;

    Audio362457$18(final Audio362457 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio362457.access$5400(this.activity);
        // Here access$5600 runs before the fields are filled and before trackInfoReady is set,
        // which is the reverse of the order used in Audio362457$17.
        Audio362457.access$5600(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio362457.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
