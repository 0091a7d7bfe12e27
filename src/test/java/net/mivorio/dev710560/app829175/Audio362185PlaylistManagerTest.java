package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio362185PlaylistManagerTest {
    @After
    public void close() {
        Audio36218xHarness.unlisten();
    }

    @Test
    public void expandsSavesLoadsAndSavesAgain() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = Audio36218xHarness.listen("Audio362185");
        Audio362185_PlaylistManager.setLoadedPlaylist(Audio36218xHarness.shell("Audio362185"));
        Audio36218xHarness.run(Audio362185_PlaylistManager.class, Audio36218xHarness.expand("Audio362185", Audio362185_PlaylistManager.class));
        assertEquals("Audio362185/playlist_829175_710560_362185", Audio362185_PlaylistManager.getLoadedPlaylist().folder);

        Audio362185_PlaylistManager.setLoadedPlaylist(null);
        Audio36218xHarness.run(Audio362185_PlaylistManager.class, Audio362185_PlaylistManager.createLoadIntent(context, "Audio362185_playlist.json"));
        Playlist loaded = Audio362185_PlaylistManager.getLoadedPlaylist();
        assertEquals("Live stream 362185", loaded.get(2).title);
        assertEquals(AudioItem.Source.REMOTE, loaded.get(1).source);
        Audio36218xHarness.run(Audio362185_PlaylistManager.class, Audio36218xHarness.save("Audio362185", Audio362185_PlaylistManager.class));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio362185_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
