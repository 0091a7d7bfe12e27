package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362449Test {
    @Test
    public void playsATappedRowAndShowsItsTrackInfo() throws Exception {
        SectionChecks.playsATappedRowAndShowsItsTrackInfo(Audio362449.class, "362449");
    }

    @Test
    public void playlistManagerExpandsSavesAndLoads() throws Exception {
        SectionChecks.managerExpandsSavesAndLoads(Audio362449_PlaylistManager.class, "Audio362449",
                R.array.Audio362449_track_files, R.array.Audio362449_track_titles,
                R.array.Audio362449_track_descriptions, R.array.Audio362449_track_types);
    }
}
