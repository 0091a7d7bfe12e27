package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362464Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    /**
     * The list is expanded from the arrays; a tap plays the bundled tone and its track info shows
     * the item's title and description.
     */
    @Test
    public void playsTheToneFromARowAndShowsItsTrackInfo() {
        Audio362464 screen = run.open(Audio362464.class, "Audio 362464");
        assertEquals("Noon", AudioSections.text(AudioSections.row(screen, 1), R.id.item_title));

        run.tap(screen, 0);
        assertEquals("Tone", AudioSections.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        assertEquals(Arrays.asList("Tone", null, null, null, null, "A one second tone, bundled with the app."),
                AudioSections.trackInfo(screen, 0));
    }
}
