/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info text as a toast, where duration 1 is Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362182$19
    implements java.lang.Runnable
{
    final net.mivorio.dev710560.app829175.Audio362182 activity;
    
    Audio362182$19(net.mivorio.dev710560.app829175.Audio362182 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, net.mivorio.dev710560.app829175.R.string.unable_to_get_track_info, 1).show();
    }
}
