package net.mivorio.dev710560.app829175;

import android.net.Uri;

/** Reads the parts of a link that Website616771 routes on. */
public final class UrlUtils
{
    private UrlUtils() {}

    /** Links of the app's own mivorio: scheme. */
    public static boolean isMivorioUrl(Uri uri)
    {
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isIntentUrl(Uri uri)
    {
        return "intent".equals(uri.getScheme());
    }

    /** The link as a reader would write it: no scheme for web links, the number for tel:. */
    public static String getDisplayUrl(Uri uri)
    {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme))
        {
            String url = uri.toString();
            return url.substring(url.indexOf("//") + 2);
        }
        return uri.toString();
    }

    /** Shortens a long link for a toast. */
    public static String formatUrl(String url)
    {
        return url.length() > 60 ? url.substring(0, 57) + "..." : url;
    }

    /** A tel: link with the number alone, without the separators a page may put in it. */
    public static Uri getTelNumber(Uri uri)
    {
        String number = uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", "");
        return Uri.parse("tel:" + number);
    }
}
