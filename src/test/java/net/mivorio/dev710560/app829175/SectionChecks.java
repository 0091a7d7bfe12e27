package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The two jobs every section of issue 8 is checked for: its screen from the launcher, and its
 * playlist manager's expand, save and load.
 */
final class SectionChecks {
    private static final String EXTRA = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";

    private SectionChecks() {
    }

    /** Opens the section from the launcher, plays its first row and shows that track's info. */
    static <A extends Activity> void playsATappedRowAndShowsItsTrackInfo(Class<A> section, String number) throws Exception {
        AudioSections run = new AudioSections();
        A screen = run.open(section, "Audio " + number);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        run.tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, run.audio.getPlaybackState());
        assertEquals("Tone " + number, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Dialog info = run.pick(screen, 0, 6);
        assertEquals("Tone " + number, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one second tone bundled with the app",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        run.close();
    }

    /**
     * LOAD finds no file; EXPAND builds the list from the section's arrays into the shell the screen
     * hands over and saves it; the next LOAD reads it back.
     */
    static void managerExpandsSavesAndLoads(Class<? extends IntentService> manager, String section, int... arrays) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String prefix = "net.mivorio.dev710560.app829175." + section + ".PlaylistManager.";
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                replies.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        String file = section + "_playlist.json";
        String folder = section + "/playlist_829175_710560_" + section.substring(5);

        run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.path = folder;
        shell.id = "net.mivorio.dev710560.app829175." + section;
        manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, shell.build());
        run(manager, new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, (Playlist) null);
        run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), replies);
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getLoadedPlaylist").invoke(null);
        assertEquals(3, loaded.size());
        assertEquals(folder, loaded.folder);
        assertEquals(AudioItem.Source.LIVE, loaded.get(2).source);
    }

    private static void run(Class<? extends IntentService> manager, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), manager);
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
