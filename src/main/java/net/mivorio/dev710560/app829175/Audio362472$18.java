/*
 * Removes dialog 3 and shows the track-info dialog for one AudioItem with only its title and
 * description filled, the other fields blanked.
 */
package net.mivorio.dev710560.app829175;

final class Audio362472$18 implements Runnable
{

    final Audio362472 this$0;
    final AudioItem item;

    Audio362472$18(Audio362472 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.closeTrackInfoDbQuietly();
        // Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
        // are set.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.addShareItemToTrackInfoString();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
