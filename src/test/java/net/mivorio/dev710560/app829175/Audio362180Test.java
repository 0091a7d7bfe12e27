package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362180Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsItsTrackInfo() {
        Audio362180 screen = run.open(Audio362180.class, "Audio 362180");
        assertEquals(3, AudioSections.list(screen).getAdapter().getItemCount());

        run.tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, run.audio.getPlaybackState());
        assertEquals("Tone 362180", AudioSections.text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Tone 362180", null, null, null, null, "A one-second tone bundled with the app."),
                AudioSections.trackInfo(screen, 0));
    }
}
