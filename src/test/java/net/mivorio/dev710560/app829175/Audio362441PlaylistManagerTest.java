package net.mivorio.dev710560.app829175;

import android.app.IntentService;

import java.util.Arrays;
import java.util.Collection;

import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of PlaylistManagersTest (load, expand and save, save), run on this section's manager. */
public class Audio362441PlaylistManagerTest extends PlaylistManagersTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {{"Audio362441", Audio362441_PlaylistManager.class}});
    }

    public Audio362441PlaylistManagerTest(String section, Class<? extends IntentService> manager)
    {
        super(section, manager);
    }
}
