/*
 * Listener for a stream pick on one AudioItem: a result goes with that item to access$3300, and a
 * failure keeps its status text only for two error codes.
 */
package net.mivorio.dev710560.app829175;

final class Audio362173$16 implements StreamPicker.PickerListener {
    final Audio362173 owner;
    final AudioItem item;

	Audio362173$16(Audio362173 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo result) {
		Audio362173.access$3300(owner, this.item, result);
	}

	@Override
	public final void onFailure(String status, int errorCode) {
		// Only these error codes keep the returned status text
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Overwrites any earlier text; other codes leave lastBadHtml unchanged.
		owner.lastBadHtml = status;
	}

}
