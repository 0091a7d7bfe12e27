/*
 * Listener that acts on ShoutcastInfoPicker results for one AudioItem: two status codes record the
 * URL on the owning Audio362426, and received info opens the owner's track info dialog for that
 * item.
 */
package net.mivorio.dev710560.app829175;

final class Audio362426$16 implements ShoutcastInfoPicker.PickerListener {
	
	private final AudioItem val$item;
	
	final /* synthetic */Audio362426 owner;

    Audio362426$16(final Audio362426 owner, final AudioItem item) {
        super(); 
        this.owner = owner;
        val$item = item;
    }

    @Override
	public final void onStatus(final String url, final int statusCode) {
		// Only -1 and -3 are acted on; all other codes are ignored.
		switch (statusCode) {
			case -1:
			case -3:
				owner.lastBadHtml = url;
				break;
		}
	}

    @Override
	public final void onInfo(final ShoutcastInfo sci) {
		owner.showTrackInfoDialog(val$item, sci);
	}

}
