package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host of a section test. It opens a section screen from the launcher with AudioService bound
 * and runs each service the app starts (a playlist manager job, a player command); it runs a
 * playlist manager job and records the managers' broadcasts. Every track lasts two seconds for the
 * shadow player; lookups run at once, their results come on the main looper. A test calls close()
 * when it ends, so no screen, receiver, service or server is left to later tests.
 */
final class AudioSections {
    private static final String P = "net.mivorio.dev710560.app829175.";

    final Application app = RuntimeEnvironment.getApplication();
    /** The last part of each service intent's action, in the order the app started them. */
    final List<String> started = new ArrayList<>();
    /** Bound by open(). */
    AudioService audio;
    /** Requests to the statistics page of serveStatistics. */
    int hits;
    /** The line the statistics page of serveStatistics gives; null answers 404. */
    String statistics;
    /** Extras of the launcher's intent that open() adds. */
    final Bundle extras = new Bundle();
    private ServiceController<AudioService> player;
    private ActivityController<?> screen;
    private final List<ActivityController<Activity000>> launchers = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private HttpServer server;

    AudioSections() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the launcher row with this title, starts the screen it opens and runs what that starts. */
    <A extends Activity> A open(Class<A> section, String title) {
        if (player == null) {
            player = Robolectric.buildService(AudioService.class).create();
            audio = player.get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.onBind(new Intent()));
        }
        ActivityController<Activity000> opened = Robolectric.buildActivity(Activity000.class).setup();
        launchers.add(opened);
        Activity000 launcher = opened.get();
        ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(StartApp.rowOf(list, title));
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        if (!intent.getComponent().getClassName().equals(section.getName())) {
            throw new AssertionError("the launcher opened " + intent.getComponent());
        }
        ActivityController<A> controller = Robolectric.buildActivity(section, intent).setup();
        screen = controller;
        runServices();
        return controller.get();
    }

    /** Closes the open screen and runs the services it starts on its way out. */
    void leave() {
        if (screen != null && !((Activity) screen.get()).isDestroyed()) {
            screen.pause().stop().destroy();
            runServices();
        }
    }

    /** Leaves the screen and the launcher, ends AudioService and the server, and unregisters the recorders. */
    void close() {
        leave();
        for (ActivityController<Activity000> launcher : launchers) {
            launcher.pause().stop().destroy();
        }
        if (player != null) {
            player.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the service starts the app has made until none is left. */
    void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
                idle();
            } else {
                handle(intent);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's list, laid out so that every row has its view. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static View row(Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row, then runs the play request it sends. */
    void tap(Activity screen, int position) {
        row(screen, position).performClick();
        runServices();
    }

    /** Long-presses the row and picks the entry of its context menu with this title. */
    static void pick(Activity screen, int position, String entry) {
        row(screen, position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!entries.getAdapter().getItem(i).toString().equals(entry)) {
            i++;
        }
        shadowOf(entries).performItemClick(i);
    }

    /**
     * The list holds the section's three tracks; a tap on the first plays its bundled tone
     * ("Tone <number>"), and the tone's track info shows the title given and the description.
     */
    <A extends Activity> void checkTappedTone(Class<A> section, String number, String infoTitle, String description) {
        A screen = open(section, "Audio " + number);
        assertEquals(3, list(screen).getAdapter().getItemCount());

        tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Tone " + number, text(screen, R.id.track_title));
        assertEquals(Arrays.asList(infoTitle, null, null, null, null, description), trackInfo(screen, 0));
    }

    /**
     * The list is expanded from the arrays; a tap plays the bundled tone. Its track info shows the
     * item's title and description, and the stream's (on a loopback server) its statistics.
     */
    <A extends Activity> void checkToneAndStreamInfo(Class<A> section, String number, String secondRow) throws IOException {
        A screen = open(section, "Audio " + number);
        assertEquals(secondRow, text(row(screen, 1), R.id.item_title));

        tap(screen, 0);
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Arrays.asList("Tone", null, null, null, null, "A one second tone, bundled with the app."),
                trackInfo(screen, 0));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(2).uri = serveStatistics("5,1,9,100,42,128,Radio Test") + "/live";
        assertEquals(Arrays.asList("Radio " + number + "\n\nRadio Test", null, null, null,
                        "Online\nListeners: 5 of 42\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream."),
                trackInfo(screen, 2));
    }

    /**
     * Picks the row's "Track info" and returns what the dialog shows: title, artist, album, year,
     * stream statistics and description, null for a hidden one.
     */
    static List<String> trackInfo(Activity screen, int position) {
        pick(screen, position, "Track info");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            texts.add(text(dialog.getWindow().getDecorView(), id));
        }
        return texts;
    }

    /** The text of the view, null when it is hidden. */
    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A loopback stream server whose statistics page (/7.html) gives the line. Returns its base URL. */
    String serveStatistics(String line) throws IOException {
        statistics = line;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            hits++;
            byte[] body = ("<html><body>" + statistics + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(statistics != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records the section's playlist manager broadcasts as "ACTION STATUS PLAYLIST_ID", each part when sent. */
    List<String> listen(String section) {
        String prefix = P + section + ".PlaylistManager.broadcast.";
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String heardAs = intent.getAction().substring(prefix.length());
                for (String extra : new String[]{"STATUS", "PLAYLIST_ID"}) {
                    String value = intent.getStringExtra(P + "PlaylistManager.extra." + extra);
                    heardAs += value != null ? " " + value : "";
                }
                heard.add(heardAs);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return heard;
    }

    /** A playlist manager job on a file, as the section starts it. */
    static Intent job(String section, Class<? extends IntentService> manager, String action, String filename) {
        return new Intent(P + section + ".PlaylistManager.action." + action, null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(P + "PlaylistManager.extra.FILENAME", filename);
    }

    /** Runs a playlist manager job, then delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) {
        try {
            Class<? extends IntentService> manager =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(manager, intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
