/*
 * Closes dialog 3 and shows a toast that track information could not be obtained.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362454$19 implements Runnable {
  final net.mivorio.dev710560.app829175.Audio362454 outer;

  Audio362454$19(final net.mivorio.dev710560.app829175.Audio362454 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
