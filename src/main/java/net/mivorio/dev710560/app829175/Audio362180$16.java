/*
 * Receives a MetadataTask picker's callbacks for one AudioItem on behalf of an Audio362180,
 * keeping the returned HTML in lastBadHtml for two status codes and handing the ShoutcastInfo
 * result to the owner with the item through access$3300.
 */
package net.mivorio.dev710560.app829175;

final class Audio362180$16 implements MetadataTask.PickerListener {
    final Audio362180 owner;
    final AudioItem item;

    Audio362180$16(Audio362180 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only these two status codes keep the returned page.
        if (status != -3 && status != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio362180.access$3300(owner, item, info);
    }
}
