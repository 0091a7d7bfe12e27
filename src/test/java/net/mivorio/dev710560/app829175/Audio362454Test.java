/*
 * Registers artist and year tags for the bundled tone, then checks that Audio362454's track info
 * for the tone leaves them out, while a stream's info still shows its server statistics.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio362454Test
{
    private final AudioSections run = new AudioSections();

    @After
    public void close()
    {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsABundledTrackWithoutItsTags() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        // Tags exist for tone.wav, yet the expected info below is all null between the title and
        // the description.
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio362454 screen = run.open(Audio362454.class, "Audio 362454");

        run.tap(screen, 2);
        assertEquals("Radio 362454", AudioSections.text(screen, R.id.track_title));
        assertTrue(run.audio.isStreaming());

        // Title Tone, no artist, album, year or statistics, then the description.
        assertEquals(Arrays.asList("Tone", null, null, null, null, "A one second tone, bundled with the app."),
                AudioSections.trackInfo(screen, 0));

        // Its lookups run through a field of the tasks' common type: the stream's statistics too.
        ((PlaylistAdapter) AudioSections.list(screen).getAdapter()).getItem(2).uri =
                run.serveStatistics("5,1,9,100,42,128,Radio Test") + "/live";
        // Removed so the next lookup creates the info dialog again and fills it with the stream's
        // result.
        screen.removeDialog(2);
        assertEquals("Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                AudioSections.trackInfo(screen, 2).get(4));
    }
}
