package net.mivorio.dev710560.app829175;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a section screen as the app joins it: the launcher opens it, AudioService answers its
 * binding, and the services it starts (playlist manager, AudioService) are run in turn.
 */
final class AudioSections {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    private ActivityController<?> screen;

    AudioSections() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /** Taps the launcher row with this title and starts the screen it opens. */
    <A extends Activity> A open(Class<A> section, String title) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(StartApp.rowOf(list, title));
        ActivityController<A> controller = Robolectric.buildActivity(section, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller;
        runServices();
        return controller.get();
    }

    /** Closes the screen, so that its receivers hear no later test's broadcasts. */
    void close() {
        screen.pause().stop().destroy();
        audio.onDestroy();
    }

    /** Runs the service starts the app has made until none is left. */
    @SuppressWarnings("unchecked")
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row, then runs the play request it sends. */
    void tap(Activity screen, int position) {
        row(screen, position).performClick();
        runServices();
    }

    /** Picks the row's context menu entry of this group and waits for the dialog it opens. */
    Dialog pick(Activity screen, int position, int group) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        Dialog shown = null;
        for (int i = 0; i < 200 && (shown == null || shown.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowDialog.getLatestDialog();
        }
        return shown;
    }

    /** Records the section's playlist manager broadcasts as "ACTION STATUS". */
    static List<String> listen(String section) {
        final String prefix = "net.mivorio.dev710560.app829175." + section + ".PlaylistManager.broadcast.";
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
                heard.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    /** The manager's intent for an action on the section's playlist file; EXPAND carries the track arrays. */
    static Intent request(String section, Class<? extends IntentService> manager, String action) {
        Context context = RuntimeEnvironment.getApplication();
        String extra = "net.mivorio.dev710560.app829175.PlaylistManager.extra.";
        Intent intent = new Intent("net.mivorio.dev710560.app829175." + section + ".PlaylistManager.action." + action,
                null, context, manager).putExtra(extra + "FILENAME", section + "_playlist.json");
        String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; action.equals("EXPAND") && i < arrays.length; i++) {
            intent.putExtra(extra + arrays[i] + "_RES_ID", context.getResources().getIdentifier(
                    section + "_track_" + names[i], "array", context.getPackageName()));
        }
        return intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    static void handle(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
