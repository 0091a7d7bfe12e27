/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast. Duration 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362419$19 implements Runnable {

	final Audio362419 this$0;

	Audio362419$19(Audio362419 audio362419) {
		this$0 = audio362419;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
