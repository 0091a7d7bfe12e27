package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362444Test {
    @Test
    public void playsATappedRowAndShowsItsTrackInfo() throws Exception {
        SectionChecks.playsATappedRowAndShowsItsTrackInfo(Audio362444.class, "362444");
    }

    @Test
    public void playlistManagerExpandsSavesAndLoads() throws Exception {
        SectionChecks.managerExpandsSavesAndLoads(Audio362444_PlaylistManager.class, "Audio362444",
                R.array.Audio362444_track_files, R.array.Audio362444_track_titles,
                R.array.Audio362444_track_descriptions, R.array.Audio362444_track_types);
    }
}
