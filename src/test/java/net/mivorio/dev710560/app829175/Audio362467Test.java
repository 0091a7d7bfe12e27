/*
 * Runs the helper's shared tone-and-stream check on the Audio362467 screen, passing its number and
 * the title Noon.
 */
package net.mivorio.dev710560.app829175;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362467Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    @Test
    public void playsTheToneFromARowAndShowsTrackInfo() throws Exception {
        run.checkToneAndStreamInfo(Audio362467.class, "362467", "Noon");
    }
}
