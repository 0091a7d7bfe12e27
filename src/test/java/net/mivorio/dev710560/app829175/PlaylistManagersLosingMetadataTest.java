/*
 * Runs load, expand and save, in the order their section uses them, for the four playlist managers
 * whose expand drops one playlist field. Each parameter row pairs a section name with its
 * IntentService class, and the name builds the file name, the folder path and the preferences name
 * the status is stored under. AudioSections supplies the broadcast listener, the job intents and
 * the handling of each job, and is closed after every test. The manager's static
 * setLoadedPlaylist, createLoadIntent and getLoadedPlaylist are reached by reflection, so one test
 * body serves every class.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers whose EXPAND leaves one of the playlist's fields out (Audio362438 and
 * Audio362452 the genre, Audio362444 the description, Audio362449 the artwork), so that
 * PlaylistManagersTest's expand check does not fit them: their load, expand and save as their
 * section runs them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersLosingMetadataTest
{
    /**
     * Prefix of the extra keys the managers read; the arrays for EXPAND are passed under this
     * prefix plus FILES_RES_ID and the like.
     */
    private static final String EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {
                {"Audio362438", Audio362438_PlaylistManager.class},
                {"Audio362444", Audio362444_PlaylistManager.class},
                {"Audio362449", Audio362449_PlaylistManager.class},
                {"Audio362452", Audio362452_PlaylistManager.class}});
    }

    private final String section;
    private final Class<? extends IntentService> manager;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One per test instance; the After method calls close on it after every run.
     */
    private final AudioSections run = new AudioSections();

    public PlaylistManagersLosingMetadataTest(String section, Class<? extends IntentService> manager)
    {
        this.section = section;
        this.manager = manager;
    }

    @After
    public void close()
    {
        run.close();
    }

    /**
     * LOAD finds no file; EXPAND builds the list from the arrays into the shell the screen hands
     * over and saves it; the section's load intent reads it back, and SAVE writes it again.
     */
    @Test
    public void loadsExpandsAndSaves() throws Exception
    {
        List<String> heard = run.listen(section);
        String file = section + "_playlist.json";
        // Nothing has been saved under this name yet, so LOAD is answered PLAYLIST_NOT_LOADED
        // NOT_FOUND, the first expected broadcast.
        AudioSections.handle(AudioSections.job(section, manager, "LOAD", file));

        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        // The folder follows the section's pattern: Audio362438 gives
        // Audio362438/playlist_829175_710560_362438, because substring drops the five letters of
        // Audio.
        shell.path = section + "/playlist_829175_710560_" + section.substring("Audio".length());
        // setLoadedPlaylist is static, so invoke takes null as its target, and EXPAND then fills
        // this shell rather than a playlist read from a file.
        manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, shell.build());
        AudioSections.handle(AudioSections.job(section, manager, "EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio362171_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio362171_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio362171_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio362171_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Clearing the loaded playlist first means the one read below can only come from the file
        // that EXPAND saved.
        manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, (Playlist) null);
        // The section's own load intent is used instead of job, so the load the screen starts is
        // the one tested.
        AudioSections.handle((Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, context, file));
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getLoadedPlaylist").invoke(null);
        AudioSections.handle(AudioSections.job(section, manager, "SAVE", file));

        // EXPAND with SAVE_AFTER_EXPANDING answers with both PLAYLIST_EXPANDED and PLAYLIST_SAVED,
        // so four jobs give five broadcasts.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // The folder survives the save and reload; the field each of these managers drops is left
        // unchecked, which is why they are not in PlaylistManagersTest.
        assertEquals(shell.path, loaded.folder);
        assertEquals(Arrays.asList("Tone", "A remote file.", AudioItem.Source.LIVE),
                Arrays.asList(loaded.get(0).title, loaded.get(1).description, loaded.get(2).source));
        // The final SAVE leaves SAVED as the stored status.
        assertEquals("SAVED", context.getSharedPreferences("net.mivorio.dev710560.app829175." + section + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));
    }
}
