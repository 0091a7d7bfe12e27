package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362464Test extends SectionHarness {
    /**
     * The list is expanded from the arrays; a tap plays the bundled tone and its track info shows
     * the item's title and description.
     */
    @Test
    public void playsTheToneFromARowAndShowsItsTrackInfo() {
        Audio362464 screen = open("Audio 362464", Audio362464.class);
        assertEquals("Noon", rowTitle(screen, 1));

        tapRow(screen, 0);
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        assertEquals(Arrays.asList("Tone", "", "", "", "", "A one second tone, bundled with the app."),
                trackInfo(screen, 0));
    }
}
