/*
 * Handles a track info result for one AudioItem. It removes dialog 3, fills the Audio362467 info
 * fields from the item and the TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362467$17 implements TrackInfoListener {
    final Audio362467 this$0;
    final AudioItem val$a;

    Audio362467$17(Audio362467 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio362467.access$5400(this$0);
        this$0.infoTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and year emptied and only the
        // item's title and description filled in.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Audio362467.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio362467.access$5600(this$0);
        this$0.showDialog(2);
    }
}
