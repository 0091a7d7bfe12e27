/*
 * Registers a title tag for the bundled tone, then runs the shared launcher check on Audio362438
 * and expects that tag in place of the item's title.
 */
package net.mivorio.dev710560.app829175;

import android.media.MediaMetadataRetriever;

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
        // Maps every asset file descriptor to the key tone.wav, so the title registered on the
        // next line is the one found when the bundled tone is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
        run.checkTappedTone(Audio362438.class, "362438", "Tone Tag", "A one second tone bundled with the app");
    }
}
