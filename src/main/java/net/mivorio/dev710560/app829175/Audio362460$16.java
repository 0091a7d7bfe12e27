/*
 * Picker callback bound to an activity and an item. Error codes -3 and -1 store the returned HTML
 * in the activity's lastBadHtml, and other codes are ignored. A result shows the item's track info
 * with the ShoutcastInfo.
 */
package net.mivorio.dev710560.app829175;

final class Audio362460$16 implements MetadataTask.PickerListener {
    final Audio362460 activity;
    final AudioItem item;

    Audio362460$16(final Audio362460 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
