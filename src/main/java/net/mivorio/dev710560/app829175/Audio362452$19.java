/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362452$19 implements Runnable {
	final Audio362452 this$0;

	Audio362452$19(Audio362452 audio) {
		this$0 = audio;
	}
	
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
