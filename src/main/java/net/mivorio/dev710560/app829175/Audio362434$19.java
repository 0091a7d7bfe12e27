/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched; the duration 1
 * equals Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362434$19 implements Runnable {
    final Audio362434 this$0;

    Audio362434$19(Audio362434 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
