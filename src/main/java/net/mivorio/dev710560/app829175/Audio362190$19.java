/*
 * Closes dialog 3 and shows a long toast saying track info could not be got; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362190$19 implements Runnable {
  final Audio362190 audio;

  Audio362190$19(Audio362190 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
