/*
 * Receives stream results for one AudioItem and passes them to the activity. Info results are
 * persisted with that item, while HTML is kept in lastHtml only for response types -3 and -1.
 */
package net.mivorio.dev710560.app829175;

/**
 * Callback receiving stream information for an AudioItem.
 */
final class AudioItemSaveCallback implements ShoutcastReceiver.PickerListener
{
	private final AudioItem item;
	private final Audio362438 activity;
	
	AudioItemSaveCallback(Audio362438 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoResult(ShoutcastInfo info) {
		activity.persistItem(item, info);
	}
	
	@Override
	public final void onHtmlResult(String html, int responseType) {
		if (responseType != -3 && responseType != -1) {
			return;
		}
		activity.lastHtml = html;
	}
}
