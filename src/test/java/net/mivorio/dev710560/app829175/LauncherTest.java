/*
 * Drives the launcher Activity000 under Robolectric. It taps the row titled Website and checks
 * that the started intent targets Website616771. It then builds that screen from the intent,
 * checks its title and that its parent is reachable, and tears both activities down, the section
 * first.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void listsSectionsAndOpensTheTappedOne()
    {
        ActivityController<Activity000> opened = Robolectric.buildActivity(Activity000.class).setup();
        Activity000 launcher = opened.get();
        ListView list = launcher.findViewById(R.id.list);
        // rowOf is shared with StartApp and throws an AssertionError when no row shows the title,
        // so a renamed section fails here rather than tapping the wrong row.
        int row = StartApp.rowOf(list, "Website");

        Shadows.shadowOf(list).performItemClick(row);

        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website616771.class.getName(), next.getComponent().getClassName());
        ActivityController<Website616771> shown = Robolectric.buildActivity(Website616771.class, next).setup();
        Website616771 website = shown.get();
        assertEquals("Website", website.getTitle().toString());
        assertTrue(website.isParentReachable());
        // The negative case beside the positive one above: the same checker answers false for the
        // launcher with the name material.
        assertFalse(new MivorioActivity.ParentChecker().isReachable(launcher, "material"));
        shown.pause().stop().destroy();
        opened.pause().stop().destroy();
    }
}
