/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362460$19 implements Runnable {
    final Audio362460 activity;

    Audio362460$19(final Audio362460 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
