package net.mivorio.dev710560.app829175;

final class TrackInfoClearRunnable implements Runnable
{

    TrackInfoClearRunnable(Audio362464 audio362464, AudioItem audioitem)
    {
        owner = audio362464;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Gives the same result as a null TrackInfo: only title and description come from the
        // item, and every other field is emptied before dialog 2 is shown.
        owner.removeDialog(3);
        Audio362464.access$5400(owner);
        Audio362464.access$5600(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio362464.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio362464 owner;
}
