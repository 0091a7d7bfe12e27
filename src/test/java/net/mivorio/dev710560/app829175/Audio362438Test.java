package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362438Test {
    @Test
    public void playsATappedRowAndShowsItsTrackInfo() throws Exception {
        SectionChecks.playsATappedRowAndShowsItsTrackInfo(Audio362438.class, "362438");
    }

    @Test
    public void playlistManagerExpandsSavesAndLoads() throws Exception {
        SectionChecks.managerExpandsSavesAndLoads(Audio362438_PlaylistManager.class, "Audio362438",
                R.array.Audio362438_track_files, R.array.Audio362438_track_titles,
                R.array.Audio362438_track_descriptions, R.array.Audio362438_track_types);
    }
}
