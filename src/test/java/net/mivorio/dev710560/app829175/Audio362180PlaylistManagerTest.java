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
public class Audio362180PlaylistManagerTest {
    @After
    public void close() {
        Audio36218xHarness.unlisten();
    }

    @Test
    public void expandsSavesLoadsAndSavesAgain() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = Audio36218xHarness.listen("Audio362180");
        Audio362180_PlaylistManager.setLoadedPlaylist(Audio36218xHarness.shell("Audio362180"));
        Audio36218xHarness.run(Audio362180_PlaylistManager.class, Audio36218xHarness.expand("Audio362180", Audio362180_PlaylistManager.class));
        assertEquals("Audio362180/playlist_829175_710560_362180", Audio362180_PlaylistManager.getLoadedPlaylist().folder);

        Audio362180_PlaylistManager.setLoadedPlaylist(null);
        Audio36218xHarness.run(Audio362180_PlaylistManager.class, Audio362180_PlaylistManager.createLoadIntent(context, "Audio362180_playlist.json"));
        Playlist loaded = Audio362180_PlaylistManager.getLoadedPlaylist();
        assertEquals("Live stream 362180", loaded.get(2).title);
        assertEquals(AudioItem.Source.REMOTE, loaded.get(1).source);
        Audio36218xHarness.run(Audio362180_PlaylistManager.class, Audio36218xHarness.save("Audio362180", Audio362180_PlaylistManager.class));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio362180_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
