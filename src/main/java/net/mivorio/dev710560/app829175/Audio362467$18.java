/*
 * Shows the info dialog for one AudioItem without looked-up details: after removing dialog 3, it
 * fills title and description from the item and empties the other info fields before showing
 * dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362467$18 implements Runnable {
    final Audio362467 this$0;
    final AudioItem val$a;

    Audio362467$18(Audio362467 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio362467.access$5400(this$0);
        Audio362467.access$5600(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Audio362467.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
