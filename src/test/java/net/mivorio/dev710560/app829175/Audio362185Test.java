package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362185Test {
    private final Audio36218xHarness harness = new Audio36218xHarness(Audio362185_PlaylistManager.class);

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void opensFromTheLauncherPlaysATappedRowAndShowsItsTrackInfo() {
        Audio362185 screen = harness.open("Audio 362185", Audio362185.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        harness.tapRow(list, 0);
        assertEquals("Tone 362185", Audio36218xHarness.text(screen, R.id.track_title));
        assertEquals("Tone 362185", harness.trackInfo(screen, 0));
    }
}
