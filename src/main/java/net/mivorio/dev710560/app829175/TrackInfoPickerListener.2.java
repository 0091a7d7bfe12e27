package net.mivorio.dev710560.app829175;

final class TrackInfoPickerListener implements PickerListener
{

    TrackInfoPickerListener(Audio362464 audio362464, AudioItem audioitem)
    {
        owner = audio362464;
        item = audioitem;
    }

    @Override
    public final void onHtmlResult(String s, int i)
    {
        // Only result codes -3 and -1 keep the HTML in owner.lastBadHtml. Any other code leaves
        // the field unchanged.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio362464.access$3300(owner, item, shoutcastinfo);
    }

    final AudioItem item;
    final Audio362464 owner;
}
