package net.mivorio.dev710560.app829175;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Builds the URIs that Website616771 hands to other apps. */
public final class IntentFactory
{
    private IntentFactory() {}

    /** The tag tells the callers' link kinds apart; the URI itself is handed on as it is. */
    public static Uri createIntentUri(Uri uri, int tag)
    {
        return uri;
    }

    /** The browser_fallback_url of an intent: link, else the link itself. */
    public static Uri getFallbackUri(Uri uri) throws URISyntaxException
    {
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        return fallback != null ? Uri.parse(fallback) : uri;
    }
}
