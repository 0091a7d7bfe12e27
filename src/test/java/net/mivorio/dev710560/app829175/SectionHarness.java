package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the host does for a section screen in a test: it opens the section from the launcher with
 * AudioService bound, and hands every service intent the app starts to its service (a playlist
 * manager job, a player command). Every track is two seconds long for the shadow player; lookups
 * run at once, their results come on the main looper.
 */
abstract class SectionHarness {
    static final String P = "net.mivorio.dev710560.app829175.";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> player;
    ActivityController<? extends Activity> screen;
    BroadcastReceiver managerReceiver;
    HttpServer server;

    @Before
    public void host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(start));
    }

    /** The broadcast manager outlives a test, so the screen and the recorder leave it here. */
    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    <A extends Activity> A open(String title, Class<A> section) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(StartApp.rowOf(list, title));
        ActivityController<A> controller = Robolectric.buildActivity(section, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller;
        runServices();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    void runServices() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String rowTitle(Activity screen, int position) {
        View row = list(screen).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    void tapRow(Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Picks the row's "Track info" entry (context menu group 6, item id the row) and returns the
     * texts the track info dialog shows: title, artist, album, year, stream and description, an
     * empty string for a hidden one.
     */
    static List<String> trackInfo(Activity screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }

    /** A loopback stream server whose statistics page (/7.html) gives the line. Returns its base URL. */
    String serveStatistics(String line) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records the playlist manager broadcasts of a section as "PLAYLIST_SAVED", "ERROR ERROR_SAVING"... */
    List<String> managerBroadcasts(String section) {
        String prefix = P + section + ".PlaylistManager.broadcast.";
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
        return broadcasts;
    }

    /** Starts a playlist manager job the way the section does, with the manager's extras. */
    void managerJob(Class<? extends IntentService> manager, String section, String action, Object... extras) {
        Intent intent = new Intent(P + section + ".PlaylistManager.action." + action, null, app, manager);
        for (int i = 0; i < extras.length; i += 2) {
            String key = P + "PlaylistManager.extra." + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The section's playlist manager: LOAD finds no file, EXPAND builds the list from the four
     * arrays and saves it, and the next LOAD reads it back.
     */
    void loadExpandSave(Class<? extends IntentService> manager, String section, int files, int titles,
                        int descriptions, int types, Consumer<Playlist> setLoaded, Supplier<Playlist> loaded) {
        List<String> broadcasts = managerBroadcasts(section);
        String file = section + "_playlist.json";
        managerJob(manager, section, "LOAD", "FILENAME", file);

        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.path = section + "/playlist_829175_710560_" + section.substring("Audio".length());
        shell.id = P + section;
        setLoaded.accept(shell.build());
        managerJob(manager, section, "EXPAND", "FILES_RES_ID", files, "TITLES_RES_ID", titles,
                "DESCRIPTIONS_RES_ID", descriptions, "TRACK_TYPES_RES_ID", types, "FILENAME", file,
                "SAVE_AFTER_EXPANDING", true);
        setLoaded.accept(null);
        managerJob(manager, section, "LOAD", "FILENAME", file);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                broadcasts);
        Playlist playlist = loaded.get();
        assertEquals(shell.path, playlist.folder);
        assertEquals(Arrays.asList("Tone", "A remote file.", "live"), Arrays.asList(playlist.get(0).title,
                playlist.get(1).description, playlist.get(2).source.name().toLowerCase()));
    }
}
