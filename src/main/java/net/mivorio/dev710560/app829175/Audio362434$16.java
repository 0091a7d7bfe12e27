/*
 * Relays callbacks for one AudioItem to the outer Audio362434: status codes -3 and -1 store their
 * text in lastBadHtml, and a FileResult is passed on to access$3300 together with the item.
 */
package net.mivorio.dev710560.app829175;

final class Audio362434$16 implements InfoSource.DialogResultListener {
	final Audio362434 this$0;
	final AudioItem val$mediaItem;

	Audio362434$16(Audio362434 audio, AudioItem item) {
		this$0 = audio;
		val$mediaItem = item;
	}

	@Override
	public final void onStatus(String text, int code) {
		// Any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = text;
			break;
        }
	}

	@Override
	public final void onResult(FileResult result) {
		Audio362434.access$3300(this.this$0, this.val$mediaItem,
				result);
	}
}
