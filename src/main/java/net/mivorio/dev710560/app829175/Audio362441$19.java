/*
 * Removes dialog 3 of an Audio362441 instance and shows a toast saying that track info could not
 * be fetched.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362441$19 implements Runnable {
	
	// Enclosing instance
	final Audio362441 this$0;

	Audio362441$19(Audio362441 enclosingInstance) {
		this$0 = enclosingInstance;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
