/*
 * Fills the activity's track-info fields for one AudioItem when the info arrives, then removes
 * dialog 3 and shows dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362472$17 implements TrackInfoListener
{

    final Audio362472 this$0;
    final AudioItem item;

    Audio362472$17(Audio362472 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.closeTrackInfoDbQuietly();
        this$0.trackInfoTitle = item.title;
        // Null info blanks artist, album and year instead of keeping values from an earlier item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.addShareItemToTrackInfoString();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
