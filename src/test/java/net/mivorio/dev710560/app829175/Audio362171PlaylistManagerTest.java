package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist manager's jobs, each started by the intent Audio362171 sends, answered by its
 * broadcast ("ACTION STATUS") and its stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio362171PlaylistManagerTest {
    private static final String PREFIX = "net.mivorio.dev710560.app829175.Audio362171.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";
    private static final String FILE = "Audio362171_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        Audio362171_PlaylistManager.setLoadedPlaylist(null);
    }

    private void handle(String action, Object... extras) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio362171_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        run(intent);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio362171_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        return Audio362171_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static Playlist sectionPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio362171/playlist_829175_710560_362171";
        expander.id = "net.mivorio.dev710560.app829175.Audio362171";
        return expander.addTracks(context, R.array.Audio362171_track_files, R.array.Audio362171_track_titles,
                R.array.Audio362171_track_descriptions, R.array.Audio362171_track_types).build();
    }

    @Test
    public void loadAnswersNotFoundFreshAndStale() throws Exception {
        handle("LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        new Playlist.PlaylistLoader(sectionPlaylist(context)).save(context, FILE);
        handle("LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(3, Audio362171_PlaylistManager.getLoadedPlaylist().size());

        // A file saved two days ago is older than the default one-day limit.
        String text = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), "UTF-8");
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write(text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 172800000L)).getBytes("UTF-8"));
        }
        handle("LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.STALE, status());
        handle("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.path = "Audio362171/playlist_829175_710560_362171";
        shell.id = "net.mivorio.dev710560.app829175.Audio362171";
        Audio362171_PlaylistManager.setLoadedPlaylist(shell.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio362171_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio362171_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio362171_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio362171_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio362171_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio362171_PlaylistManager.getLoadedPlaylist();
        assertEquals("Radio 362171", expanded.get(2).title);
        assertEquals("Audio362171/playlist_829175_710560_362171", expanded.folder);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, FILE);
        assertEquals(3, loader.read(context).size());
    }

    @Test
    public void saveWritesTheLoadedPlaylistOrAnswersError() {
        handle("SAVE", "FILENAME", FILE);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Audio362171_PlaylistManager.setLoadedPlaylist(sectionPlaylist(context));
        handle("SAVE", "FILENAME", FILE);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() throws Exception {
        new Playlist.PlaylistLoader(sectionPlaylist(context)).save(context, FILE);
        Audio362171_PlaylistManager manager = Robolectric.buildIntentService(Audio362171_PlaylistManager.class).create().get();
        // CANCEL is taken in onStartCommand, before the queue; the LOAD handled after it is cancelled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Audio362171_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(Audio362171_PlaylistManager.createLoadIntent(context, FILE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertNull(Audio362171_PlaylistManager.getLoadedPlaylist());
    }
}
