/*
 * Listens to a MetadataTask for one AudioItem, passing Shoutcast info to the outer Audio362185
 * together with that item and keeping the page source on the outer object for selected status
 * codes.
 */
package net.mivorio.dev710560.app829175;

final class Audio362185$16 implements MetadataTask.PickerListener {
	
	final Audio362185 outer;
	final AudioItem item;
	
	Audio362185$16(Audio362185 outer, AudioItem audioItem) {
		super();
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
		Audio362185.access$3300(Audio362185$16.this.outer, item, paramShoutcastInfo);
	}
	
	@Override
	public final void onStatus(String sourceHtml, int paramInt) {
		// Only status codes -3 and -1 keep the page source
		if ((paramInt != -3) && (paramInt != -1)) {
			return;
		}
		// Each matching status overwrites the previously stored page source.
		Audio362185$16.this.outer.lastBadHtml = sourceHtml;
	}
}
