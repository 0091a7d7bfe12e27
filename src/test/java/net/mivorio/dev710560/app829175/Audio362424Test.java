package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio362424Test {
    @Test
    public void playsATappedRowAndShowsItsTrackInfo() throws Exception {
        AudioSections run = new AudioSections();
        Audio362424 screen = run.open(Audio362424.class, "Audio 362424");

        run.tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, run.audio.getPlaybackState());
        assertEquals("Tone 362424", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Dialog info = run.pick(screen, 0, 6);
        assertEquals("Tone 362424", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one second tone bundled with the app",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        run.close();
    }

    @Test
    public void managerLoadsExpandsAndSaves() {
        List<String> heard = AudioSections.listen("Audio362424");
        AudioSections.handle(Audio362424_PlaylistManager.class,
                Audio362424_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio362424_playlist.json"));
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        shell.path = "Audio362424/playlist_829175_710560_362424";
        Audio362424_PlaylistManager.setLoadedPlaylist(shell.build());
        AudioSections.handle(Audio362424_PlaylistManager.class,
                AudioSections.request("Audio362424", Audio362424_PlaylistManager.class, "EXPAND"));
        Audio362424_PlaylistManager.setLoadedPlaylist(null);
        AudioSections.handle(Audio362424_PlaylistManager.class,
                Audio362424_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio362424_playlist.json"));
        Playlist loaded = Audio362424_PlaylistManager.getLoadedPlaylist();
        AudioSections.handle(Audio362424_PlaylistManager.class,
                AudioSections.request("Audio362424", Audio362424_PlaylistManager.class, "SAVE"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals("Live stream 362424", loaded.get(2).title);
        assertEquals("Audio362424/playlist_829175_710560_362424", loaded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio362424_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
