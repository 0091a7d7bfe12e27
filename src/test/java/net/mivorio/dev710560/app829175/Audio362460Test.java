package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio362460Test extends SectionHarness {
    /**
     * With no saved playlist the list is expanded from the arrays; a tap plays the bundled tone and
     * the remote file's track info shows its tags.
     */
    @Test
    public void playsTheToneFromARowAndShowsTheRemoteFilesTags() {
        String url = "http://localhost:8000/Audio362460/morning.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Audio362460 screen = open("Audio 362460", Audio362460.class);
        assertEquals("Morning", rowTitle(screen, 1));

        tapRow(screen, 0);
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        assertEquals(Arrays.asList("Morning", "Band", "Live", "1999", "", "A remote file."), trackInfo(screen, 1));
    }
}
