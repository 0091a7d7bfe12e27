package net.mivorio.dev710560.app829175;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's wrapper around an ad network that can't be had here: it shows no ad and
 * keeps the ad layout hidden.
 */
public final class AdManager
{
    private AdManager() {}

    /** Loads the ad of a slot into the layout: the slot makes no difference when no ad shows. */
    public static void loadAd(Activity activity, LinearLayout layout, AdOptions.Slot slot)
    {
        showIn(activity, layout);
    }

    /** Shows the ad of a screen in its layout: here none, so the layout stays hidden. */
    public static void showIn(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            layout.setVisibility(View.GONE);
        }
    }

    /** Resumes the ads when a screen comes back: here there are none. */
    public static void resume()
    {
    }
}
