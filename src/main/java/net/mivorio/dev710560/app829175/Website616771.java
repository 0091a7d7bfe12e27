/*
 * Shows web content in a WebView inside an Android activity and decides, link by link, whether the
 * page loads in place or goes to another app. onCreate configures the WebView settings and
 * attaches a chrome client for storage quota and geolocation prompts, a view client for link
 * routing and load tracking, and a download listener. It then loads a page from an intent extra,
 * from saved state, or from a string resource. A geolocation prompt that needs runtime permission
 * keeps its callback and origin in fields until a dialog listener or onRequestPermissionsResult
 * (request code 1) answers it. pageLoading and refreshMenuItem link page start and finish events
 * to the refresh action view, whichever of menu creation and page start happens first.
 */
package net.mivorio.dev710560.app829175;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website616771 extends MivorioActivity
{
    WebView webView;
    /**
     * -1 means not yet assigned; onCreate fills it from AppTitles.getCacheKey only while it still
     * holds -1.
     */
    int cacheKey = -1;
    private int unusedIndex = -1;

    /**
     * When true, handleUrlLoad sends every link not caught by an earlier scheme branch out of the
     * WebView. It also turns off the sms/smsto branch, so those links reach that catch-all
     * instead.
     */
    private boolean externalOpenerEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to start
     * the refresh animation when the menu appears after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, support zoom, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Holds a geolocation request that is waiting for a permission answer;
     * onRequestPermissionsResult answers it and clears this field and geolocationOrigin.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Null until onCreateOptionsMenu runs; startRefreshAnimation and onPageFinished check for null
     * before using it.
     */
    MenuItem refreshMenuItem;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method, an access failure or an exception thrown inside the method is
     * swallowed, and nothing happens while webView is null. onPause and onResume call it with
     * "onPause" and "onResume".
     */
    private void invokeWebViewMethod(final String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator. Before the menu exists it
     * does nothing, and onCreateOptionsMenu replays it from pageLoading.
     */
    protected final void startRefreshAnimation()
    {
        final MenuItem menuItem = refreshMenuItem;
        if (menuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
        }
    }

    /**
     * Answers the page's web storage quota overruns and geolocation permission prompts.
     */
    private final class CustomWebChromeClient extends WebChromeClient
    {
        // Doubles the quota when a database exceeds it.
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
                                            final long currentQuota, final long estimatedSize,
                                            final long totalUsedQuota,final WebStorage.QuotaUpdater quotaUpdater)
        {
            // Example: estimatedSize 5 MB grants a 10 MB quota; currentQuota and totalUsedQuota
            // play no part.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * The third argument of every callback.invoke here is false, so no decision is retained.
         * Access is granted at once only when both location permissions are already held;
         * otherwise the request waits on a rationale dialog or on the system permission request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website616771.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website616771.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Kept in fields because the answer comes after this method returns, from the
                    // dialog listeners or from onRequestPermissionsResult.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    // The explanatory dialog appears if the system asks for a rationale for either
                    // of the two permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website616771.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website616771.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The same listener serves both buttons: BUTTON1 (OK) moves on
                                    // to the system permission request, and BUTTON2 (Cancel)
                                    // denies the origin.
                                    case DialogInterface.BUTTON1:
                                        ActivityCompat.requestPermissions(Website616771.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON2:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button denies the origin as
                        // well.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website616771.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // With no rationale needed, the system request is made directly; its
                        // result arrives in onRequestPermissionsResult under code 1.
                        ActivityCompat.requestPermissions(Website616771.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // With geolocation turned off, the origin is denied without asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it. It also tracks page loading for
     * the refresh indicator and syncs cookies when a page finishes.
     */
    private final class CustomWebViewClient extends WebViewClient
    {
        /**
         * Last URL handled or allowed, starting empty; the about:blank branch replays it. A null
         * URL passed to the string overload is stored here as null.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is swallowed: returning true blocks the load.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlLoad(view, uri);
        }

        // Called on API version 24 and above
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // On API 24+ the request's Uri goes straight to handleUrlLoad, with no empty-string
            // check.
            return handleUrlLoad(view, request.getUrl());
        }

        /**
         * Returning true keeps the WebView from loading the URI, and false lets it load in place.
         * Branch order matters: mivorio, tel, sms, mailto, geo, market and vnd.youtube links are
         * routed before the externalOpenerEnabled catch-all.
         */
        private boolean handleUrlLoad(final WebView view, final Uri uri)
        {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Links recognised by UrlUtils.isMivorioUrl are handed to IntentHelper and never load
            // in the WebView; if they cannot be opened, a toast shows their display form.
            if (UrlUtils.isMivorioUrl(uri))
            {
                boolean success = IntentHelper.tryOpenUri(Website616771.this, uri);
                if (!success)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // The number is taken out of the tel: link and wrapped in a new Uri for
                // ACTION_DIAL. The branch returns true even when no dialer starts; in that case
                // startActionWithToast shows the toast.
                startActionWithToast(Intent.ACTION_DIAL, IntentFactory.createIntentUri(UrlUtils.getTelNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalOpenerEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Reached only while externalOpenerEnabled is false; with it true, sms and smsto
                // links fall through to the catch-all below.
                startExternalIntent(IntentFactory.createIntentUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // mailto, geo, market and vnd.youtube all go through startActionWithToast with
                // ACTION_VIEW. Each returns true whether or not an app was found, and the toast
                // names the kind of app that is missing.
                startActionWithToast(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                startActionWithToast(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                startActionWithToast(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                startActionWithToast(Intent.ACTION_VIEW, IntentFactory.createIntentUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalOpenerEnabled)
            {
                // Catch-all for external opening. Intent URLs load in place; other links become a
                // fallback URI that opens in the browser. Any exception other than the
                // ActivityNotFoundException handled inside lands in the empty catch and moves on
                // to the toast branches below.
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try
                {
                    // Returning false lets the WebView itself load intent URLs.
                    if (UrlUtils.isIntentUrl(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.getFallbackUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try
                    {
                        IntentHelper.openInBrowser(view.getContext(), fallbackUrl);
                    }
                    catch (android.content.ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Whether the browser started or the toast appeared, the fallback becomes
                    // lastUrl.
                    lastUrl = fallbackUrl;
                    return true;
                }
                catch (Exception e) {} // We don't need to inspect this exception
                // If we reach this point, the url could not be opened outside the webview;
                // show a toast with the problematic uri
                if (UrlUtils.isIntentUrl(uri))
                {
                    // Reached only when an exception left the try block. The toast shows the
                    // original link for intent URLs, the fallback when getFallbackUri had already
                    // returned, and the original link otherwise; all three cases block the load.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();

                    lastUrl = url;
                    return true;
                }
                else if (fallbackUri != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = fallbackUrl;
                    return true;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                // This exact asset URL loads in place and, unlike ordinary links, leaves lastUrl
                // unchanged.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // about:blank itself never loads; the previous link is replayed instead. Example:
                // after a tel: link opens the dialer, a following about:blank goes back through
                // the tel branch, while an ordinary https link is reloaded into the WebView.
                Uri last = Uri.parse(lastUrl);
                boolean isCustomScheme = false;
                if (last != null)
                {
                    String lastScheme = last.getScheme();
                    // Mirrors the schemes that have their own branches above; mivorio is matched
                    // here by scheme, while the first branch uses UrlUtils.isMivorioUrl.
                    isCustomScheme = "mivorio".equals(lastScheme) ||
                                        "tel".equals(lastScheme) ||
                                        "mailto".equals(lastScheme) ||
                                        "geo".equals(lastScheme) ||
                                        "market".equals(lastScheme) ||
                                        "vnd.youtube".equals(lastScheme) ||
                                        "sms".equals(lastScheme) ||
                                        "smsto".equals(lastScheme);
                }

                if (isCustomScheme)
                {
                    // The last url must have been something like an mivorio url
                    handleUrlLoad(view, last);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                // Prevent or replace active about:blank loads
                return true;
            }

            // Allow normally, but save url for processing about:blank
            lastUrl = url;
            return false;
        }

        /**
         * Records the Uri as lastUrl before launching, so an about:blank replay reuses it even if
         * the launch fails. Any exception from startActivity shows the toast when resourceId is
         * nonzero, and the method returns whether the activity started; handleUrlLoad ignores that
         * result.
         */
        private boolean startActionWithToast(String action, Uri uri, int resourceId)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (resourceId != 0)
                {
                    Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same pattern as startActionWithToast, but IntentHelper.createIntent builds the intent
         * from the scheme and the failure toast is fixed.
         */
        private boolean startExternalIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the loading flag and collapses the refresh view, then syncs cookies.
            // CookieSyncManager.getInstance requires the createInstance call made earlier in
            // onCreate.
            pageLoading = false;
            if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag is set before the animation starts, so if the menu does not exist yet,
            // onCreateOptionsMenu starts the animation when it is built.
            pageLoading = true;
            startRefreshAnimation();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website616771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource instead of code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static helper with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // WebView history is handled in onKeyDown; this only delegates.
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cache key is fetched only once, since later calls find it already set.
        if (cacheKey == -1)
        {
            cacheKey = AppTitles.getCacheKey(this);
        }

        setToolbarTitle(R.string.Website616771_activity_title);

        // Must come before any CookieSyncManager.getInstance call in onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());

        // Turned on only when the flag allows it; the prompt handler checks the same flag.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Example: package "a.b" gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are turned on only for SDK levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons always stay hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Respond to file downloads
        DownloadListener downloadListener = new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength)
            {
                // Downloads are offered to an app that can view the URL with its MIME type; if
                // none exists, the URL opens through IntentHelper.openInBrowser instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    Website616771.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // No application can handle this; Open in external app/browser
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        };
        webView.setDownloadListener(downloadListener);

        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            pageUrl = intent.getStringExtra("net.mivorio.dev710560.app829175.NAVIGATION_PAGE");
        }

        if (pageUrl != null && !pageUrl.equals(""))
        {
            // Load the page passed in the intent from the assets
            String assetUrl = "file:///android_asset/" + "Website616771" + pageUrl;

            webView.loadUrl(assetUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else // or use webview content from resource
        {
            String resourceUrl = getString(R.string.Website616771_webview_content);
            webView.loadUrl(resourceUrl);
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same slot again.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Slot.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Saved for the loading callbacks; if a page started before the menu existed, the
        // animation starts now.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Slot.DEFAULT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key steps through WebView history first, and leaves the activity only when
        // there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
            // The refresh item counts as handled even while webView is null.
            if (webView != null)
            {
                webView.reload();
            }
            return true;

            default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume restarts both
        // in the same order after super.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only code 1 with a pending callback is handled here. Access is granted only if the
        // result array is non-empty and every entry is PERMISSION_GRANTED; example: [GRANTED,
        // DENIED] gives false, and an empty array counts as a denial.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null)
        {
            boolean granted = false;
            if (grantResults.length > 0)
            {
                granted = true;
                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }

            geolocationCallback.invoke(geolocationOrigin, granted, false);
            // Cleared so a later result cannot answer the same request twice.
            geolocationCallback = null;
            geolocationOrigin = null;
        }
        else
        {
            // Other request codes, or results with no pending geolocation request, go to the base
            // class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The WebView state is added to the bundle after the parent state, and onCreate reads it
        // back with restoreState.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // onCreate looks up webView1 and contentAdLayout by id and expects them in this layout.
        setContentView(R.layout.webview_main);
    }


}
