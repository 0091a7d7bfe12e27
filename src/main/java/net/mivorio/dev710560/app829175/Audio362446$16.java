/*
 * Handles picker callbacks for one audio item: error codes -1 and -3 store the offending HTML on
 * the activity, other codes are ignored, and Shoutcast info is passed on to showTrackInfo.
 */
package net.mivorio.dev710560.app829175;

final class Audio362446$16 implements MetadataTask.PickerListener {
	final Audio362446 audio;
	final AudioItem item;

	Audio362446$16(Audio362446 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onHtmlError(String html, int errCode) {
		switch(errCode) {
		case -1:
		case -3:
			this.audio.lastBadHtml = html;
			break;
		default:
			break;
		}

	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio362446.showTrackInfo(this.audio, this.item, info);
	}
}
