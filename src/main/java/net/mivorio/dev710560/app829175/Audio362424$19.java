/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362424$19 implements Runnable {
    final Audio362424 activity;

    Audio362424$19(Audio362424 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
