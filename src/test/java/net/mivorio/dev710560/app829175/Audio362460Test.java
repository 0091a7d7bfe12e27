/*
 * Registers tags under a remote file's URL, opens Audio362460, taps the bundled tone in row 0, and
 * reads row 1's track info through the shared helper.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio362460Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    /**
     * With no saved playlist the list is expanded from the arrays; a tap plays the bundled tone and
     * the remote file's track info shows its tags.
     */
    @Test
    public void playsTheToneFromARowAndShowsTheRemoteFilesTags() {
        String url = "http://localhost:8000/Audio362460/morning.mp3";
        // The tags are keyed by the exact URL the row uses; no descriptor transform is set, since
        // only the remote file is looked up.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Audio362460 screen = run.open(Audio362460.class, "Audio 362460");
        assertEquals("Morning", AudioSections.text(AudioSections.row(screen, 1), R.id.item_title));

        run.tap(screen, 0);
        assertEquals("Tone", AudioSections.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Title Morning, artist Band, album Live, year 1999, no statistics, then the row's
        // description.
        assertEquals(Arrays.asList("Morning", "Band", "Live", "1999", null, "A remote file."), AudioSections.trackInfo(screen, 1));
    }
}
