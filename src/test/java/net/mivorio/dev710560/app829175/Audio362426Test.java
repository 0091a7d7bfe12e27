/*
 * Runs the helper's shared launcher check on Audio362426, expecting "Tone 362426" and this
 * description, which has no hyphen and no closing period.
 */
package net.mivorio.dev710560.app829175;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362426Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsItsTrackInfo() {
        run.checkTappedTone(Audio362426.class, "362426", "Tone 362426", "A one second tone bundled with the app");
    }
}
