/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a toast.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

        final class Audio362430$19 implements Runnable {
            private final Audio362430 activity;

            Audio362430$19(Audio362430 audio) {
                this.activity = audio;
            }

            @Override
            public final void run() {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
            }
        }
