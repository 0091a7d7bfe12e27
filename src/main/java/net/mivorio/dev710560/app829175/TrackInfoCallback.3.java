package net.mivorio.dev710560.app829175;

final class TrackInfoCallback implements TrackInfoListener {

    private final Audio362449 owner;

    private final AudioItem item;

    TrackInfoCallback(Audio362449 audio362449, AudioItem item) {
        owner = audio362449;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with an empty artist, album and year, so the title and
        // description are still shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This path never supplies Shoutcast details, so any earlier value is cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.startTitleBlink();
        owner.showDialog(2);
    }
}
