package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362173Test extends SectionTestHost {
    @Test
    public void playsATappedRowAndShowsTrackInfo() throws Exception {
        playsATappedRowAndShowsTrackInfo(Audio362173.class, "362173", "Morning");
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsAndSaves() throws Exception {
        loadsExpandsAndSaves(Audio362173_PlaylistManager.class, "Audio362173");
    }
}
