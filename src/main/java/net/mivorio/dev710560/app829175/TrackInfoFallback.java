package net.mivorio.dev710560.app829175;

/**
 * Opens dialog 2 with only the item's title and description and every other field empty, the same
 * end state as a null result in TrackInfoCallback.
 */
final class TrackInfoFallback implements Runnable {

    private final Audio362449 owner;

    private final AudioItem item;

    TrackInfoFallback(Audio362449 audio362449, AudioItem item) {
        owner = audio362449;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.startTitleBlink();
        // Set up "fallback" values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
