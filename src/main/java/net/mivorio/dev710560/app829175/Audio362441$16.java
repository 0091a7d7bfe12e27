/*
 * Receives MetadataTask picker callbacks for one AudioItem of an Audio362441 instance. onHtml
 * keeps the html only for seconds values -1 and -3, and shoutcast info is passed on with the
 * captured item to Audio362441.
 */
package net.mivorio.dev710560.app829175;

/*
 * PickerListener implementation to handle retrieved output
 */
final class Audio362441$16 implements MetadataTask.PickerListener 
{

	// Enclosing instance
	final Audio362441 this$0;
	
	// Captured audio item
	final AudioItem item;

	Audio362441$16(Audio362441 enclosingInstance, AudioItem audioItem) {
		this$0 = enclosingInstance;
		item = audioItem;
	}

	@Override
	public final void onHtml(String html, int seconds) {
		// Every other seconds value leaves lastHtml as it was.
		switch (seconds) {
		case -1:
		case -3:
			this$0.lastHtml = html;
			break; 
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo sci) {
        Audio362441.access$3300(this$0, item, sci);
	}
}
