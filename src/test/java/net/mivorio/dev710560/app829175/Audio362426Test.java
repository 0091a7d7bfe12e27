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
public class Audio362426Test {
    @Test
    public void playsATappedRowAndShowsItsTrackInfo() throws Exception {
        AudioSections run = new AudioSections();
        Audio362426 screen = run.open(Audio362426.class, "Audio 362426");

        run.tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, run.audio.getPlaybackState());
        assertEquals("Tone 362426", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Dialog info = run.pick(screen, 0, 6);
        assertEquals("Tone 362426", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one second tone bundled with the app",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        run.close();
    }

    @Test
    public void managerLoadsExpandsAndSaves() {
        List<String> heard = AudioSections.listen("Audio362426");
        AudioSections.handle(Audio362426_PlaylistManager.class,
                Audio362426_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio362426_playlist.json"));
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        shell.path = "Audio362426/playlist_829175_710560_362426";
        Audio362426_PlaylistManager.setLoadedPlaylist(shell.build());
        AudioSections.handle(Audio362426_PlaylistManager.class,
                AudioSections.request("Audio362426", Audio362426_PlaylistManager.class, "EXPAND"));
        Audio362426_PlaylistManager.setLoadedPlaylist(null);
        AudioSections.handle(Audio362426_PlaylistManager.class,
                Audio362426_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio362426_playlist.json"));
        Playlist loaded = Audio362426_PlaylistManager.getLoadedPlaylist();
        AudioSections.handle(Audio362426_PlaylistManager.class,
                AudioSections.request("Audio362426", Audio362426_PlaylistManager.class, "SAVE"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals("Live stream 362426", loaded.get(2).title);
        assertEquals("Audio362426/playlist_829175_710560_362426", loaded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio362426_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
