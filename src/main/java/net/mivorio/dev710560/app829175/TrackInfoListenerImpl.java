package net.mivorio.dev710560.app829175;

final class TrackInfoListenerImpl implements TrackInfoListener
{

    TrackInfoListenerImpl(Audio362464 audio362464, AudioItem audioitem)
    {
        owner = audio362464;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        Audio362464.access$5400(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty. Title and description always come
        // from the item, and the Shoutcast text is always cleared.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio362464.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio362464.access$5600(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio362464 owner;
}
