package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for a section screen: it opens the section from the launcher with AudioService
 * bound and runs every service intent the screen starts. Every track lasts two seconds for the
 * shadow player; lookups run at once and report on the main looper.
 */
abstract class SectionTestHost {
    static final String SEP = System.getProperty("line.separator");
    static final String P = "net.mivorio.dev710560.app829175.";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> player;
    ActivityController<? extends Activity> controller;
    Activity activity;
    HttpServer server;

    @Before
    public void bindPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    @After
    public void close() {
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Opens the section from the launcher, taps its bundled track and shows the track info of its
     * stream (statistics from a loopback server) and of its bundled track.
     */
    void playsATappedRowAndShowsTrackInfo(Class<? extends Activity> section, String number, String remoteTitle)
            throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(StartApp.rowOf(list, "Audio " + number));
        controller = Robolectric.buildActivity(section, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        runServices();
        assertEquals("Audio " + number, activity.getTitle().toString());
        assertEquals(Arrays.asList("Tone", remoteTitle, "Radio " + number), rows());

        row(0).performClick();
        runServices();
        assertTrue(player.get().isPlaying());
        assertEquals("Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_state).getVisibility());

        item(2).uri = "http://127.0.0.1:" + serveStatistics("<html><body>3,1,10,100,25,128,Radio One</body></html>") + "/live";
        View info = trackInfo(2);
        assertEquals("Radio " + number + SEP + SEP + "Radio One", text(info, R.id.title_text));
        assertEquals(String.join(SEP, "Online", "Listeners: 3 of 25", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
                text(info, R.id.shoutcast_text));

        info = trackInfo(0);
        assertEquals(Arrays.asList("Tone", null, "A one second tone, bundled with the app."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    /**
     * The section's playlist manager: LOAD finds no file, EXPAND builds the loaded list from the
     * section's arrays and saves it, and the next LOAD reads it back with its asset folder.
     */
    void loadsExpandsAndSaves(Class<? extends IntentService> manager, String section) throws Exception {
        List<String> broadcasts = new ArrayList<>();
        String prefix = P + section + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        String file = section + "_playlist.json";
        job(manager, section, "LOAD", file);

        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.path = section + "/playlist_829175_710560_" + section.substring("Audio".length());
        shell.id = P + section;
        manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, shell.build());
        String[] arrays = {"FILES", "track_files", "TITLES", "track_titles", "DESCRIPTIONS", "track_descriptions",
                "TRACK_TYPES", "track_types"};
        Intent expand = job(manager, section, "EXPAND", file).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < arrays.length; i += 2) {
            expand.putExtra(P + "PlaylistManager.extra." + arrays[i] + "_RES_ID",
                    app.getResources().getIdentifier(section + "_" + arrays[i + 1], "array", app.getPackageName()));
        }
        run(manager, expand);
        manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, (Playlist) null);
        job(manager, section, "LOAD", file);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                broadcasts);
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getLoadedPlaylist").invoke(null);
        assertEquals(shell.path, loaded.folder);
        assertEquals(Arrays.asList("tone.wav", "A remote file.", "LIVE"),
                Arrays.asList(loaded.get(0).uri, loaded.get(1).description, loaded.get(2).source.name()));
    }

    /** Builds the manager's job; a LOAD is run at once. */
    private Intent job(Class<? extends IntentService> manager, String section, String action, String file) {
        Intent intent = new Intent(P + section + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file);
        if (action.equals("LOAD")) {
            run(manager, intent);
        }
        return intent;
    }

    private void run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        idle();
    }

    /** Runs every intent the screen has started, on its playlist manager or the player. */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount(); i++) {
            rows.add(text(row(i), R.id.item_title));
        }
        return rows;
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Picks "Track info" in the row's context menu and returns the info dialog's view. */
    View trackInfo(int position) {
        activity.removeDialog(2);
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int entry = 0;
        while (!entries.getAdapter().getItem(entry).toString().equals("Track info")) {
            entry++;
        }
        shadowOf(entries).performItemClick(entry);
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private int serveStatistics(String page) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return server.getAddress().getPort();
    }
}
