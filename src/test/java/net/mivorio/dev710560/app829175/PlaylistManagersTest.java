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
import org.robolectric.android.controller.ServiceController;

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
    private final List<Intent> replies = new ArrayList<>();
    private ServiceController<? extends IntentService> controller;
    private int startId;

    public PlaylistManagersTest(String section, Class<? extends IntentService> manager)
    {
        this.prefix = "net.mivorio.dev710560.app829175." + section + ".PlaylistManager.";
        this.manager = manager;
    }

    @Before
    public void startManager() throws Exception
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
                replies.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(manager).create();

        Playlist playlist = new Playlist.PlaylistExpander("list-id", "Saved list").build();
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");
    }

    @Test
    public void loadsASavedPlaylist() throws Exception
    {
        List<Intent> answer = start(job("LOAD", "list.json"), 1);

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.get(0).getAction());
        assertEquals("list-id", answer.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus());
    }

    @Test
    public void saysWhyAPlaylistIsNotLoaded() throws Exception
    {
        Intent missing = start(job("LOAD", "missing.json"), 1).get(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Thread.sleep(5);
        Intent stale = start(job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 1).get(0);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", storedStatus());
    }

    @Test
    public void expandsTheLoadedPlaylistFromTheArraysAndSavesIt() throws Exception
    {
        start(job("LOAD", "list.json"), 1);
        Intent expand = job("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio362171_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio362171_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio362171_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio362171_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> answer = start(expand, 2);

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answer.get(0).getAction());
        assertEquals("list-id", answer.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answer.get(1).getAction());
        assertEquals("SAVED", storedStatus());
        Playlist saved = read("expanded.json");
        assertEquals(3, saved.size());
        assertEquals("Saved list", saved.title);
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception
    {
        start(job("LOAD", "list.json"), 1);

        List<Intent> answer = start(job("SAVE", "copy.json"), 1);

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answer.get(0).getAction());
        assertEquals("copy.json", answer.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", storedStatus());
        assertEquals("list-id", read("copy.json").id);
    }

    private Intent job(String action, String filename)
    {
        return new Intent(prefix + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Starts the job and waits for the manager's worker thread to send the given number of
     * broadcasts.
     */
    private List<Intent> start(Intent intent, int count) throws InterruptedException
    {
        replies.clear();
        controller.withIntent(intent).startCommand(0, ++startId);
        long end = System.currentTimeMillis() + 5000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, replies.size());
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
