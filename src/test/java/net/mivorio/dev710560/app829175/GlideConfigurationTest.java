/*
 * Checks that GlideConfiguration.applyOptions sets the decode format of a fresh GlideBuilder to
 * PREFER_ARGB_8888, reading the result from the builder through reflection.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
    @Test
    public void prefersArgb8888() throws Exception
    {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);

        // The builder keeps the format in a private field with no getter, so reflection reads it,
        // and getDeclaredField throws NoSuchFieldException if Glide names that field differently.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
