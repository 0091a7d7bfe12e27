package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio362438Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    /** The bundled tone's title tag is its track info's title. */
    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsItsTrackInfo() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
        Audio362438 screen = run.open(Audio362438.class, "Audio 362438");
        assertEquals(3, AudioSections.list(screen).getAdapter().getItemCount());

        run.tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, run.audio.getPlaybackState());
        assertEquals("Tone 362438", AudioSections.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Tone Tag", null, null, null, null, "A one second tone bundled with the app"),
                AudioSections.trackInfo(screen, 0));
    }
}
