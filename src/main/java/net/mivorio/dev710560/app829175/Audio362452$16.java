/*
 * Listener tied to an Audio362452 and one AudioItem: it stores the HTML of certain responses on
 * its owner and forwards Shoutcast info for that item.
 */
package net.mivorio.dev710560.app829175;

final class Audio362452$16 implements MetadataTask.PickerListener {
	final Audio362452 this$0;
	final AudioItem item;
	
	Audio362452$16(Audio362452 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void onResponse(String html, int responseCode) {
		// Only responses with code -3 or -1 are kept
		switch (responseCode) {
		case -3:
		case -1:
			// Overwrites any earlier value.
			this$0.lastBadHtml = html;
		default:
			return;
		}
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this$0.onNewShoutcastRetrieved(item, info);
	}
	
}
