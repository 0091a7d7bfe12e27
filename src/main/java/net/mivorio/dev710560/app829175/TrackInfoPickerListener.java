package net.mivorio.dev710560.app829175;

final class TrackInfoPickerListener implements MetadataTask.PickerListener {

	final Audio362177 audio;
	final AudioItem item;

	TrackInfoPickerListener(Audio362177 audio,
							AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Only response codes -3 and -1 record the HTML; every other code is ignored.
	 */
	@Override
	public void onStatus(String html, int responseCode) {
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		audio.lastBadHtml = html;
	}

	@Override
	public void onInfo(final ShoutcastInfo info) {
		audio.showShoutcastInfo(item, info);
	}
}
