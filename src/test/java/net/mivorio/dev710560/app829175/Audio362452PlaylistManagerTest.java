package net.mivorio.dev710560.app829175;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio362452PlaylistManagerTest extends SectionHarness {
    @Test
    public void loadsExpandsAndSaves() {
        loadExpandSave(Audio362452_PlaylistManager.class, "Audio362452", R.array.Audio362452_track_files,
                R.array.Audio362452_track_titles, R.array.Audio362452_track_descriptions, R.array.Audio362452_track_types,
                Audio362452_PlaylistManager::setLoadedPlaylist, Audio362452_PlaylistManager::getLoadedPlaylist);
    }
}
