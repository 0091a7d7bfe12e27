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
public class Audio362182PlaylistManagerTest {
    @After
    public void close() {
        Audio36218xHarness.unlisten();
    }

    @Test
    public void expandsSavesLoadsAndSavesAgain() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = Audio36218xHarness.listen("Audio362182");
        Audio362182_PlaylistManager.setLoadedPlaylist(Audio36218xHarness.shell("Audio362182"));
        Audio36218xHarness.run(Audio362182_PlaylistManager.class, Audio36218xHarness.expand("Audio362182", Audio362182_PlaylistManager.class));
        assertEquals("Audio362182/playlist_829175_710560_362182", Audio362182_PlaylistManager.getLoadedPlaylist().folder);

        Audio362182_PlaylistManager.setLoadedPlaylist(null);
        Audio36218xHarness.run(Audio362182_PlaylistManager.class, Audio362182_PlaylistManager.createLoadIntent(context, "Audio362182_playlist.json"));
        Playlist loaded = Audio362182_PlaylistManager.getLoadedPlaylist();
        assertEquals("Live stream 362182", loaded.get(2).title);
        assertEquals(AudioItem.Source.REMOTE, loaded.get(1).source);
        Audio36218xHarness.run(Audio362182_PlaylistManager.class, Audio36218xHarness.save("Audio362182", Audio362182_PlaylistManager.class));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio362182_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
