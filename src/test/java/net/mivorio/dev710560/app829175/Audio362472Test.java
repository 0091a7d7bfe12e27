/*
 * Runs the shared tone-and-stream check on Audio362472, and also checks that a bundled file that
 * can't be opened produces a message dialog instead of track info.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio362472Test {
    private final AudioSections run = new AudioSections();

    @After
    public void close() {
        run.close();
    }

    @Test
    public void playsTheToneFromARowAndShowsTrackInfo() throws Exception {
        run.checkToneAndStreamInfo(Audio362472.class, "362472", "Night");
    }


    /** A bundled track that can't be opened is reported in a message, not in the track info. */
    @Test
    public void anAssetThatCantBeOpenedIsReportedInAMessage() {
        Audio362472 screen = run.open(Audio362472.class, "Audio 362472");
        ((PlaylistAdapter) AudioSections.list(screen).getAdapter()).getItem(0).uri = "missing.wav";
        // Calls the context menu handler directly with a bare item of id 0 in group 6, without
        // long-pressing a row.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        run.runServices();

        Dialog message = ShadowDialog.getLatestDialog();
        // The message is the general failure line, a blank line, then the open failure, which
        // names the track's title, Tone, rather than its uri.
        assertEquals("Unable to get the track info.\n\nUnable to open the audio file Tone.",
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }
}
