package net.mivorio.dev710560.app829175;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A section screen opened from the launcher, with its playlist manager and a bound AudioService
 * run for each intent it starts. Every track lasts two seconds for the shadow player.
 */
final class SectionRun
{
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    final Class<? extends IntentService> manager;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity activity;

    SectionRun(Class<? extends IntentService> manager)
    {
        this.manager = manager;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    /** Taps the section's row on the launcher and opens the screen the launcher starts. */
    SectionRun open(String title, Class<? extends MivorioActivity> screen)
    {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(StartApp.rowOf(list, title));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("the launcher opened " + intent.getComponent());
        }
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        runServices();
        return this;
    }

    /** Leaves no receivers behind on the shared broadcast manager. */
    void close()
    {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    void runServices()
    {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            }
            idle();
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View row(int position)
    {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    void tap(int position)
    {
        row(position).performClick();
        runServices();
    }

    /** Long-presses the row, picks "Track info" and returns the info dialog's view. */
    View trackInfo(int position)
    {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int entry = 0;
        while (!entries.getAdapter().getItem(entry).toString().equals("Track info")) {
            entry++;
        }
        shadowOf(entries).performItemClick(entry);
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        return info.getWindow().getDecorView();
    }

    static String text(View parent, int id)
    {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
