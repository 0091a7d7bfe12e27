package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	TrackInfoErrorRunnable(Audio362464 audio362464) { owner = audio362464; }
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed and a long toast is shown in place of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio362464 owner;
}
