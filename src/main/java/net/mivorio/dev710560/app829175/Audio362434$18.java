/*
 * Shows the info dialog for one AudioItem using only its title and description, with artist,
 * album, year and Shoutcast fields cleared. It follows the same steps as Audio362434$17, except
 * that access$5600 runs before the fields are set.
 */
package net.mivorio.dev710560.app829175;

final class Audio362434$18 implements Runnable {
    final Audio362434 this$0;
    final AudioItem val$mediaItem;

    Audio362434$18(Audio362434 audio, AudioItem item) {
        this$0 = audio;
        val$mediaItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio362434.access$5400(this.this$0);

        Audio362434.access$5600(this.this$0);
        this.this$0.infoTitle = this.val$mediaItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$mediaItem.description;

        Audio362434.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
