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
public class Audio362454Test
{
    private SectionRun run;

    @After
    public void close()
    {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsABundledTrackWithoutItsTags()
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run = new SectionRun(Audio362454_PlaylistManager.class).open("Audio 362454", Audio362454.class);

        run.tap(2);
        assertEquals("Radio 362454", SectionRun.text(run.activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(run.player.get().isStreaming());

        View info = run.trackInfo(0);
        assertEquals(Arrays.asList("Tone", null, null, null, "A one second tone, bundled with the app."),
                Arrays.asList(SectionRun.text(info, R.id.title_text), SectionRun.text(info, R.id.artist_text),
                        SectionRun.text(info, R.id.album_text), SectionRun.text(info, R.id.year_text),
                        SectionRun.text(info, R.id.description_text)));
    }
}
