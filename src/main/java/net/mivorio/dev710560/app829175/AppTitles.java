package net.mivorio.dev710560.app829175;

import android.content.Context;

/** Titles of the app. */
public final class AppTitles
{
    private AppTitles() {}

    /** A key that stays the same for as long as the app's title does. */
    public static int getCacheKey(Context context)
    {
        return context.getString(R.string.app_name).hashCode() & 0x7fffffff;
    }
}
