package net.mivorio.dev710560.app829175;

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
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens an Audio section from the launcher with AudioService bound, and hands every service
 * intent the screen starts to the service it names, the way the system would: the section's
 * playlist manager handles its intents in turn, AudioService takes its commands.
 */
final class Audio36218xHarness {
    private static final String P = "net.mivorio.dev710560.app829175.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<?> playlistManager;
    private final ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> screen;
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();

    Audio36218xHarness(Class<?> playlistManager) {
        this.playlistManager = playlistManager;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(start));
    }

    /**
     * Ends the screen and the service, so that no receiver on the shared broadcast manager and no
     * running AudioService is left to later tests.
     */
    void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        unlisten();
    }

    static void unlisten() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    <T extends Activity> T open(String title, Class<T> section) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(StartApp.rowOf(list, title));
        screen = Robolectric.buildActivity(section, shadowOf(launcher).getNextStartedActivity()).setup();
        settle();
        return section.cast(screen.get());
    }

    /** Runs the started services until none is left. */
    @SuppressWarnings("unchecked")
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(playlistManager.getName())) {
                Robolectric.buildIntentService((Class<android.app.IntentService>) playlistManager, next).create().handleIntent();
            } else if (name.equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Picks "Track info" from the row's context menu and returns the dialog's title text. */
    String trackInfo(Activity screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Records the playlist manager's broadcasts of a section, as "PLAYLIST_SAVED" or "ERROR ERROR_SAVING". */
    static List<String> listen(String section) {
        final String prefix = P + section + ".PlaylistManager.broadcast.";
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                heard.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return heard;
    }

    /** The empty playlist a section hands its manager before EXPAND. */
    static Playlist shell(String section) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = section + "/playlist_829175_710560_" + section.substring("Audio".length());
        expander.id = P + section;
        return expander.build();
    }

    /** The EXPAND intent a section sends: its four arrays, its file, and save afterwards. */
    static Intent expand(String section, Class<? extends IntentService> manager) {
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(P + section + ".PlaylistManager.action.EXPAND", null, c, manager);
        for (String[] extra : new String[][]{{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(P + "PlaylistManager.extra." + extra[0] + "_RES_ID",
                    c.getResources().getIdentifier(section + "_track_" + extra[1], "array", c.getPackageName()));
        }
        return intent.putExtra(P + "PlaylistManager.extra.FILENAME", section + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    static Intent save(String section, Class<? extends IntentService> manager) {
        return new Intent(P + section + ".PlaylistManager.action.SAVE", null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(P + "PlaylistManager.extra.FILENAME", section + "_playlist.json");
    }

    static void run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
