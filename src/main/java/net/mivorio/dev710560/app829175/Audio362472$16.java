/*
 * Passes a metadata pick's results to the Audio362472 activity: ShoutcastInfo is shown for the
 * held AudioItem, and messages with code -3 or -1 are stored as lastBadHtml.
 */
package net.mivorio.dev710560.app829175;

final class Audio362472$16 implements MetadataTask.PickerListener
{
    final Audio362472 this$0;
    final AudioItem item;

    Audio362472$16(Audio362472 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onMessage(String s, int i)
    {
        if(i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
    }

    @Override
    public final void onInfo(ShoutcastInfo info)
    {
        this$0.showTrackInfo(item, info);
    }
}
