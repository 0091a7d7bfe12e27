package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362467Test extends SectionTestHost {
    @Test
    public void playsATappedRowAndShowsTrackInfo() throws Exception {
        playsATappedRowAndShowsTrackInfo(Audio362467.class, "362467", "Noon");
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsAndSaves() throws Exception {
        loadsExpandsAndSaves(Audio362467_PlaylistManager.class, "Audio362467");
    }
}
