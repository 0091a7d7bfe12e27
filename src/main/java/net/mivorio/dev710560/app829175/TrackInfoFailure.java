package net.mivorio.dev710560.app829175;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of opening dialog 2.
 */
final class TrackInfoFailure implements Runnable {

    private final Audio362449 owner;

    TrackInfoFailure(Audio362449 audio362449) {
        owner = audio362449;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
