package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist managers of the six sections whose screen is missing: each job is started by its
 * intent and answered with its broadcasts and its stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
    private static final String EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {
                {"Audio362177", Audio362177_PlaylistManager.class},
                {"Audio362419", Audio362419_PlaylistManager.class},
                {"Audio362430", Audio362430_PlaylistManager.class},
                {"Audio362434", Audio362434_PlaylistManager.class},
                {"Audio362446", Audio362446_PlaylistManager.class},
                {"Audio362457", Audio362457_PlaylistManager.class}});
    }

    private final String prefix;
    private final Class<? extends IntentService> manager;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    public PlaylistManagersTest(String section, Class<? extends IntentService> manager)
    {
        this.prefix = "net.mivorio.dev710560.app829175." + section + ".PlaylistManager.";
        this.manager = manager;
    }

    @Before
    public void listenAndSaveAPlaylist() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                replies.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-id", "Saved list");
        expander.author = "Author";
        expander.description = "About";
        expander.genre = "Genre";
        expander.artwork = "art.png";
        new Playlist.PlaylistLoader(expander.build()).save(context, "list.json");
    }

    @Test
    public void loadsASavedPlaylist()
    {
        assertEquals(Arrays.asList("PLAYLIST_LOADED list-id"), start(job("LOAD", "list.json")));
        assertEquals("FRESH", storedStatus());
    }

    @Test
    public void saysWhyAPlaylistIsNotLoaded() throws Exception
    {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), start(job("LOAD", "missing.json")));

        Thread.sleep(5);
        Intent stale = job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), start(stale));
        assertEquals("STALE", storedStatus());
    }

    @Test
    public void expandsTheLoadedPlaylistFromTheArraysAndSavesIt() throws Exception
    {
        start(job("LOAD", "list.json"));
        Intent expand = job("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio362171_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio362171_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio362171_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio362171_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED list-id", "PLAYLIST_SAVED"), start(expand));
        assertEquals("SAVED", storedStatus());
        Playlist saved = read("expanded.json");
        assertEquals(3, saved.size());
        assertEquals(Arrays.asList("Saved list", "Author", "About", "Genre", "art.png"),
                Arrays.asList(saved.title, saved.author, saved.description, saved.genre, saved.artwork));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception
    {
        start(job("LOAD", "list.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), start(job("SAVE", "copy.json")));
        assertEquals("SAVED", storedStatus());
        assertEquals("list-id", read("copy.json").id);
    }

    private Intent job(String action, String filename)
    {
        return new Intent(prefix + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Starts the manager with the intent and returns the broadcasts it answers with.
     */
    private List<String> start(Intent intent)
    {
        replies.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(replies);
    }

    private String storedStatus()
    {
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private Playlist read(String filename) throws Exception
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, filename);
        return loader.read(context);
    }
}
