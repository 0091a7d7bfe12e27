package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362464PlaylistManagerTest extends SectionHarness {
    @Test
    public void loadsExpandsAndSaves() {
        loadExpandSave(Audio362464_PlaylistManager.class, "Audio362464", R.array.Audio362464_track_files,
                R.array.Audio362464_track_titles, R.array.Audio362464_track_descriptions, R.array.Audio362464_track_types,
                Audio362464_PlaylistManager::setLoadedPlaylist, Audio362464_PlaylistManager::getLoadedPlaylist);
    }
}
