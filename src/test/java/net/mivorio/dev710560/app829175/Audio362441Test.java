package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio362441Test
{
    private SectionRun run;

    @After
    public void close()
    {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsABundledTracksTags()
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run = new SectionRun(Audio362441_PlaylistManager.class).open("Audio 362441", Audio362441.class);

        run.tap(2);
        assertEquals("Radio 362441", SectionRun.text(run.activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(run.player.get().isStreaming());

        View info = run.trackInfo(0);
        assertEquals(Arrays.asList("Tone", "Band", null, "2001", "A one second tone, bundled with the app."),
                Arrays.asList(SectionRun.text(info, R.id.title_text), SectionRun.text(info, R.id.artist_text),
                        SectionRun.text(info, R.id.album_text), SectionRun.text(info, R.id.year_text),
                        SectionRun.text(info, R.id.description_text)));
    }
}
