package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362460PlaylistManagerTest extends SectionHarness {
    @Test
    public void loadsExpandsAndSaves() {
        loadExpandSave(Audio362460_PlaylistManager.class, "Audio362460", R.array.Audio362460_track_files,
                R.array.Audio362460_track_titles, R.array.Audio362460_track_descriptions, R.array.Audio362460_track_types,
                Audio362460_PlaylistManager::setLoadedPlaylist, Audio362460_PlaylistManager::getLoadedPlaylist);
    }
}
