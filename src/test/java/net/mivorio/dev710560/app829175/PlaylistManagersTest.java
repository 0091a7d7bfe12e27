/*
 * Holds the playlist manager of each of twenty sections to one contract for LOAD, EXPAND, SAVE and
 * CANCEL jobs. Each job is started by an intent and answered by broadcasts that AudioSections
 * collects as strings. Before every test, a playlist with id list-id and every header field set is
 * saved to list.json, and the section's listener is registered into replies. The start helper
 * clears replies, handles one intent and returns a copy, so each assertion sees only that job's
 * answers. The stored status is read from the section's private SharedPreferences under STATUS.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist manager of every section (but those of PlaylistManagersLosingMetadataTest): each job
 * is started by its intent and answered with its broadcasts ("ACTION STATUS PLAYLIST_ID") and its
 * stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
    private static final String EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {
                {"Audio362171", Audio362171_PlaylistManager.class},
                {"Audio362173", Audio362173_PlaylistManager.class},
                {"Audio362177", Audio362177_PlaylistManager.class},
                {"Audio362180", Audio362180_PlaylistManager.class},
                {"Audio362182", Audio362182_PlaylistManager.class},
                {"Audio362185", Audio362185_PlaylistManager.class},
                {"Audio362190", Audio362190_PlaylistManager.class},
                {"Audio362419", Audio362419_PlaylistManager.class},
                {"Audio362424", Audio362424_PlaylistManager.class},
                {"Audio362426", Audio362426_PlaylistManager.class},
                {"Audio362430", Audio362430_PlaylistManager.class},
                {"Audio362434", Audio362434_PlaylistManager.class},
                {"Audio362441", Audio362441_PlaylistManager.class},
                {"Audio362446", Audio362446_PlaylistManager.class},
                {"Audio362454", Audio362454_PlaylistManager.class},
                {"Audio362457", Audio362457_PlaylistManager.class},
                {"Audio362460", Audio362460_PlaylistManager.class},
                {"Audio362464", Audio362464_PlaylistManager.class},
                {"Audio362467", Audio362467_PlaylistManager.class},
                {"Audio362472", Audio362472_PlaylistManager.class}});
    }

    private final String section;
    private final Class<? extends IntentService> manager;
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioSections run = new AudioSections();
    /**
     * Set in the Before method to the list the listener appends to; start clears it before each
     * job and copies it after.
     */
    private List<String> replies;

    public PlaylistManagersTest(String section, Class<? extends IntentService> manager)
    {
        this.section = section;
        this.manager = manager;
    }

    @Before
    public void listenAndSaveAPlaylist() throws Exception
    {
        replies = run.listen(section);
        // Every header field is filled so the expand test can check that none of them is lost.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-id", "Saved list");
        expander.author = "Author";
        expander.description = "About";
        expander.genre = "Genre";
        expander.artwork = "art.png";
        expander.path = "tracks";
        // Saved through the app's own loader, so LOAD reads exactly the format the app writes.
        new Playlist.PlaylistLoader(expander.build()).save(context, "list.json");
    }

    @After
    public void close()
    {
        run.close();
    }

    @Test
    public void loadsASavedPlaylist()
    {
        assertEquals(Arrays.asList("PLAYLIST_LOADED list-id"), start(job("LOAD", "list.json")));
        // A file saved moments ago, loaded with no age limit, counts as FRESH.
        assertEquals("FRESH", storedStatus());
    }

    /** A missing file is NOT_FOUND, an old one STALE; the section's own load intent takes it however old. */
    @Test
    public void saysWhyAPlaylistIsNotLoaded() throws Exception
    {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), start(job("LOAD", "missing.json")));

        // The sleep makes the file at least 5 ms old, well past the 1 ms limit given below, so the
        // load reports STALE.
        Thread.sleep(5);
        Intent stale = job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), start(stale));
        assertEquals("STALE", storedStatus());

        // createLoadIntent is static, hence the null target; the playlist it names loads even
        // though the same file was just refused as stale.
        Intent anyAge = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, context, "list.json");
        assertEquals(Arrays.asList("PLAYLIST_LOADED list-id"), start(anyAge));
    }

    /** A file that holds no playlist ends the load as ERROR_LOADING, not as a load that never ends. */
    @Test
    public void aFileThatHoldsNoPlaylistIsAnErrorLoading() throws Exception
    {
        // Written raw rather than through the loader, so the file exists but does not parse as a
        // playlist.
        try (OutputStream out = context.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), start(job("LOAD", "junk.json")));
        assertEquals("ERROR_LOADING", storedStatus());
    }

    /** An EXPAND that a CANCEL came before is answered once, and its status stays CANCELLED_EXPANDING. */
    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled()
    {
        start(job("LOAD", "list.json"));
        // The service is created but not yet handled, so the CANCEL delivered below reaches it
        // before the EXPAND runs.
        IntentServiceController<? extends IntentService> expand =
                Robolectric.buildIntentService(manager, job("EXPAND", "expanded.json")).create();
        // onStartCommand delivers CANCEL straight to the same instance; 0 and 1 are the flags and
        // the start id.
        expand.get().onStartCommand(job("CANCEL", null), 0, 1);

        // Drops the answer to the LOAD above, so only what the expand produces is counted.
        replies.clear();
        expand.handleIntent();
        // AudioSections.idle is called before the check so that the expand's answer is in replies.
        AudioSections.idle();
        // Exactly one entry: the cancelled expand does not also report PLAYLIST_EXPANDED or
        // PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING list-id"), replies);
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }

    @Test
    public void expandsTheLoadedPlaylistFromTheArraysAndSavesIt() throws Exception
    {
        start(job("LOAD", "list.json"));
        // Every manager is given the Audio362171 arrays, so every section expands the same three
        // tracks.
        Intent expand = job("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio362171_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio362171_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio362171_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio362171_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // The expanded broadcast carries the playlist id, while the saved one carries none.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED list-id", "PLAYLIST_SAVED"), start(expand));
        assertEquals("SAVED", storedStatus());
        Playlist saved = read("expanded.json");
        assertEquals(3, saved.size());
        assertEquals(Arrays.asList("Tone", "A remote file.", AudioItem.Source.LIVE),
                Arrays.asList(saved.get(0).title, saved.get(1).description, saved.get(2).source));
        // The header saved in the Before method must come through EXPAND and SAVE whole; the
        // managers that fail this check are tested in PlaylistManagersLosingMetadataTest.
        assertEquals(Arrays.asList("Saved list", "Author", "About", "Genre", "art.png", "tracks"),
                Arrays.asList(saved.title, saved.author, saved.description, saved.genre, saved.artwork, saved.folder));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception
    {
        start(job("LOAD", "list.json"));

        // SAVE writes the playlist held since the LOAD above to a new file name.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), start(job("SAVE", "copy.json")));
        assertEquals("SAVED", storedStatus());
        assertEquals("list-id", read("copy.json").id);
    }

    private Intent job(String action, String filename)
    {
        // AudioSections.job builds this section's intent for the given action and file; the CANCEL
        // job passes null as the file.
        return AudioSections.job(section, manager, action, filename);
    }

    /**
     * Starts the manager with the intent and returns the broadcasts it answers with.
     */
    private List<String> start(Intent intent)
    {
        // Clearing first keeps earlier answers, such as those to a test's opening LOAD, out of the
        // result.
        replies.clear();
        AudioSections.handle(intent);
        // Copied, because the next start clears replies again.
        return new ArrayList<>(replies);
    }

    private String storedStatus()
    {
        // The preferences name is built from the section, e.g.
        // net.mivorio.dev710560.app829175.Audio362171.PlaylistManager; null means no status was
        // stored.
        return context.getSharedPreferences("net.mivorio.dev710560.app829175." + section + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private Playlist read(String filename) throws Exception
    {
        // open is called before read, the same order as in PlaylistTest.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, filename);
        return loader.read(context);
    }
}
