/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362444$19 implements Runnable
{
    final /* synthetic */ Audio362444 audio;
        
        Audio362444$19(Audio362444 audio)
     {
       this.audio = audio;
     }	

     @Override
     public final void run()
     {
        this.audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
     }
}
