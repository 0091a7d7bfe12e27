/*
 * Runs the helper's shared launcher check on Audio362185: it opens, plays a tapped row, and the
 * track info is expected to show "Tone 362185" and the given description.
 */
package net.mivorio.dev710560.app829175;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362185Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsItsTrackInfo() {
        run.checkTappedTone(Audio362185.class, "362185", "Tone 362185", "A one-second tone bundled with the app.");
    }
}
