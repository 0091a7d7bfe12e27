/*
 * Runnable that removes dialog 3 and tells the user the track info could not be retrieved.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362457$19 implements Runnable
{
    final Audio362457 activity;

    Audio362457$19(final Audio362457 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
