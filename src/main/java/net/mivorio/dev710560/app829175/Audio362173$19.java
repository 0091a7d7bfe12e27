/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long Toast.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362173$19 implements Runnable {
    final Audio362173 owner;

	Audio362173$19(Audio362173 audio) {
        owner = audio;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
