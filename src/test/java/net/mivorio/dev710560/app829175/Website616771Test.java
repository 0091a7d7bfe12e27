/*
 * Checks the Website616771 screen under Robolectric: the page it loads, that tel and mailto links
 * are handed to other apps through its WebViewClient, and that back steps through the web history.
 * JUnit makes a new instance for each test, so each test gets a fresh activity, built in the
 * fields and torn down after.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website616771Test
{
    private final ActivityController<Website616771> screen = Robolectric.buildActivity(Website616771.class).setup();
    private final Website616771 activity = screen.get();
    private final WebView webView = activity.findViewById(R.id.webView1);
    private final ShadowWebView shadow = Shadows.shadowOf(webView);

    @After
    public void close()
    {
        screen.pause().stop().destroy();
    }

    @Test
    public void loadsItsPage()
    {
        assertEquals("http://localhost:8000/index.html", shadow.getLastLoadedUrl());
    }

    @Test
    public void routesTelAndMailtoLinksToOtherApps()
    {
        WebViewClient client = shadow.getWebViewClient();

        // Returning true means the web view does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 010-20"));
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent keeps only the plus sign and digits: tel:+1 (555) 010-20 becomes
        // tel:+155501020.
        assertEquals("tel:+155501020", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:me@example.org"));
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:me@example.org", mail.getDataString());
    }

    @Test
    public void backGoesBackInHistory()
    {
        shadow.pushEntryToHistory("http://localhost:8000/next.html");
        // The pushed entry and canGoBack give the screen a page to return to.
        shadow.setCanGoBack(true);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The back key is consumed and calls goBack exactly once instead of leaving the screen.
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
