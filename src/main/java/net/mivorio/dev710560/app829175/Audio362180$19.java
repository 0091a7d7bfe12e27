/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362180$19 implements Runnable {
    final Audio362180 owner;

    Audio362180$19(Audio362180 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
