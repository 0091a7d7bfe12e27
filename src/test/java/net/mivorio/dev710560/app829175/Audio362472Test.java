package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362472Test extends SectionTestHost {
    @Test
    public void playsATappedRowAndShowsTrackInfo() throws Exception {
        playsATappedRowAndShowsTrackInfo(Audio362472.class, "362472", "Night");
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsAndSaves() throws Exception {
        loadsExpandsAndSaves(Audio362472_PlaylistManager.class, "Audio362472");
    }
}
