package net.mivorio.dev710560.app829175;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts other screens for links that a page can't show itself. */
public final class IntentHelper
{
    private IntentHelper() {}

    /** A mivorio://&lt;Section&gt; link opens that section of this app; false when there is none. */
    public static boolean tryOpenUri(Activity activity, Uri uri)
    {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        try
        {
            activity.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    public static void openInBrowser(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** sms: and smsto: links open a message to their number. */
    public static Intent createIntent(Uri uri, String scheme)
    {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
