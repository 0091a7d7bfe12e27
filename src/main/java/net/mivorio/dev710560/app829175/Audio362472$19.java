/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362472$19 implements Runnable
{

    final Audio362472 this$0;

    Audio362472$19(Audio362472 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
