/*
 * Picker listener tied to one Audio362182 and one AudioItem: a positive or neutral dialog result
 * stores the chosen string in the activity's pickedValue and any other button is ignored, while a
 * ready ShoutcastInfo is passed with the stored item to access$3300.
 */
package net.mivorio.dev710560.app829175;

final class Audio362182$16
    implements net.mivorio.dev710560.app829175.MetadataTask.PickerListener
{
    final net.mivorio.dev710560.app829175.Audio362182 activity;
    final net.mivorio.dev710560.app829175.AudioItem item;
    
    Audio362182$16(net.mivorio.dev710560.app829175.Audio362182 activity, net.mivorio.dev710560.app829175.AudioItem util) {
        this.activity = activity;
        this.item = util;
    }
    
    @Override
    public final void onDialogResult(String string, int n) {
        // Only the positive and neutral buttons keep the result.
        if (n != -3 && n != -1)
            return;
        this.activity.pickedValue = string;
    }
    
    @Override
    public final void onItemReady(net.mivorio.dev710560.app829175.ShoutcastInfo info) {
        net.mivorio.dev710560.app829175.Audio362182.access$3300(this.activity, this.item, info);
    }
}
