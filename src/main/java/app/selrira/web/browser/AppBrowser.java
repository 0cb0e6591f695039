/*
 * Sets up a WebView subclass once init is called: it turns on JavaScript, zoom, DOM storage,
 * geolocation and cookies, and keeps file URLs from reaching other files or origins. The public
 * init builds a BrowserWebViewClient from the activity, callback and form-submission flag, then
 * passes it to the protected init, which subclasses can call with their own client. That client
 * becomes both the web view client and the JavaScript bridge target. Its listener is then set to
 * the shared DefaultBrowserCallback instance.
 */
package app.selrira.web.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import v2.app.selrira.activity.AppBrowserActivity;

public class AppBrowser extends WebView {
    public AppBrowser(Context context) {
        super(context);
    }

    public AppBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds the client handed to the protected init; the shown code only stores it.
     */
    private BrowserWebViewClient client;

    @SuppressLint("SetJavaScriptEnabled")
    public void init(AppBrowserActivity appBrowserActivity,
                     BrowserWebViewClient.BrowserCallback callback,
                     boolean allowFormSubmission) {
        // The callback and form-submission flag go only into the client; all browser setup happens
        // in the overload below.
        init(new BrowserWebViewClient(appBrowserActivity, this, callback, allowFormSubmission));
    }

    /**
     * Sets the browser up around a client that carries its requests.
     */
    protected void init(BrowserWebViewClient client) {
        setVisibility(View.VISIBLE);
        setSoundEffectsEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setSupportZoom(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(true);

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the next line, pages loaded from file URLs may not script-read other file
        // URLs or content from other origins.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        //enable images
        getSettings().setLoadsImagesAutomatically(true);
        //enable geolocation
        getSettings().setGeolocationDatabasePath(getContext().getFilesDir().getPath());
        setLayerType(LAYER_TYPE_HARDWARE, null);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Older Android versions need the sync manager created before CookieManager is used; later
        // versions keep it only for compatibility.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Per-WebView third-party cookie control exists only from API 21; older versions accept
        // cookies globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        this.client = client;
        // Page scripts reach the bridge as the global object "HTMLOUT", so that name must match
        // what the pages call.
        addJavascriptInterface(new BrowserWebViewClient.JavaScriptBridge(client), "HTMLOUT");
        setWebViewClient(client);
        // This runs after the constructor received the callback, so the listener set here is the
        // shared default instance.
        client.setListener(DefaultBrowserCallback.INSTANCE);
    }
}
