/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362446$19 implements Runnable {
	final Audio362446 audio;

	Audio362446$19(Audio362446 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
