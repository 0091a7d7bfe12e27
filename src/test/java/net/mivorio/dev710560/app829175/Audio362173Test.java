package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362173Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    /**
     * The list is expanded from the arrays; a tap plays the bundled tone. Its track info shows the
     * item's title and description, and the stream's (on a loopback server) its statistics.
     */
    @Test
    public void playsTheToneFromARowAndShowsTrackInfo() throws Exception {
        Audio362173 screen = run.open(Audio362173.class, "Audio 362173");
        assertEquals("Morning", AudioSections.text(AudioSections.row(screen, 1), R.id.item_title));

        run.tap(screen, 0);
        assertEquals("Tone", AudioSections.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Arrays.asList("Tone", null, null, null, null, "A one second tone, bundled with the app."),
                AudioSections.trackInfo(screen, 0));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        ((PlaylistAdapter) AudioSections.list(screen).getAdapter()).getItem(2).uri = run.serveStatistics("5,1,9,100,42,128,Radio Test") + "/live";
        assertEquals(Arrays.asList("Radio 362173\n\nRadio Test", null, null, null,
                        "Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream."),
                AudioSections.trackInfo(screen, 2));
    }

}
