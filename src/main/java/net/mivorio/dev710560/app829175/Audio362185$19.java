/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362185$19 implements Runnable {
	
	final Audio362185 outer;
	
	Audio362185$19(Audio362185 outer) {
		super();
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
