/*
 * Listener bound to one Audio362457 activity and one AudioItem; it passes picker results and
 * Shoutcast info back to that activity.
 */
package net.mivorio.dev710560.app829175;

final class Audio362457$16 implements MetadataTask.PickerListener
{
    final Audio362457 activity;
    final AudioItem     item;

    Audio362457$16(final Audio362457 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPicked(final String s, final int n) {
        // Only codes -3 and -1 store the picked string; every other code is ignored.
        switch (n) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.activity.pickedValue = s;
            }
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        // Hands the info to the activity together with the item this listener was created for.
        Audio362457.access$3300(this.activity, this.item, shoutcastInfo);
    }
}
