/*
 * A runnable entry point written as a test, standing in for the device. It binds one real
 * AudioService instance, gives every media source a 60 second length and prints the launcher's
 * list. With the open system property set, it taps that section and builds the screen from the
 * started intent. It then handles every service the screen started, idling the main looper after
 * each, and prints the visible views as texts and web page addresses.
 */
package net.mivorio.dev710560.app829175;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric: launches the launcher and prints its list; with
 * -Dopen=&lt;Section&gt; it taps that section and prints what its screen shows. As the host, it runs
 * the services a screen starts (its playlist manager and the player) and lets media play.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Every source reports 60000 ms of length and no preparation delay, so playback never
        // waits on real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Any bind to AudioService gets this one instance's binder, the same instance that
        // receives the started commands below.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(new Intent()));

        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row is shown with its -Dopen value, the simple class name of SECTIONS at the
            // same index, so this relies on the rows and SECTIONS sharing one order.
            System.out.println("  " + list.getAdapter().getItem(i) + "   (-Dopen=" + Activity000.SECTIONS[i].getSimpleName() + ")");
        }

        String open = System.getProperty("open");
        // Without the property, only the list is printed.
        if (open == null || open.isEmpty())
        {
            return;
        }
        int row = -1;
        // Matches by simple class name; when nothing matches, row stays -1.
        for (int i = 0; i < Activity000.SECTIONS.length; i++)
        {
            if (Activity000.SECTIONS[i].getSimpleName().equals(open))
            {
                row = i;
            }
        }
        if (row < 0)
        {
            System.out.println("No section " + open);
            return;
        }
        Shadows.shadowOf(list).performItemClick(row);
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> section = (Class<? extends Activity>) Activity000.SECTIONS[row];
        Activity screen = Robolectric.buildActivity(section, intent).setup().get();
        // Runs the work the screen posted to the main looper before its started services are
        // collected.
        ShadowLooper.idleMainLooper();
        // A handled service may start others, so the queue is drained until it is empty rather
        // than read once.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; )
        {
            if (started.getComponent().getClassName().equals(AudioService.class.getName()))
            {
                // AudioService was created above as a plain service, so its command goes to that
                // instance instead of a new IntentService.
                player.withIntent(started).startCommand(0, 1);
            }
            else
            {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> service =
                        (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildIntentService(service, started).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== " + screen.getTitle());
        // Starts at the window's root view, so the whole screen is walked.
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** The row of the launcher list that shows the given title. */
    static int rowOf(ListView list, String title)
    {
        // Compared with equals against each adapter item, so the items must be the title strings
        // themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (title.equals(list.getAdapter().getItem(i)))
            {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void print(View view, String indent)
    {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // This check comes before the ViewGroup one because a WebView is itself a ViewGroup.
        if (view instanceof WebView)
        {
            System.out.println(indent + "page: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                // Children keep the same indent, so the output is a flat list rather than a nested
                // tree.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
