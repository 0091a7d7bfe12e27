package net.mivorio.dev710560.app829175;

import android.widget.Toast;

/**
 * Shows an error message instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio362438 activity;

	TrackInfoErrorRunnable(Audio362438 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed, and only a toast is shown, with no dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
