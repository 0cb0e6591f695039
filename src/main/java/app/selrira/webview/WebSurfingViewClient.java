/*
 * Adapts WebView events for the surfing screen into SurfingCallback calls and decides how link
 * navigations load. Each page start is reported through notifyPageStarted before the base call and
 * hides the activity's status view. pageState is set at that point and lets onPageFinished report
 * the finish. Links are offered to the callback first; those it declines are reloaded in the
 * construction-time WebView with the header map, which starts with an empty X-Requested-With.
 */
package app.selrira.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import v2.app.selrira.activity.WebSurfingActivity;

public class WebSurfingViewClient extends WebViewClient {

    private WebSurfingActivity activity;
    private WebView webView;
    private SurfingCallback callback;
    /**
     * Set to 1 by onPageStarted and never cleared; onPageFinished reports only when it is 1.
     */
    private int pageState;
    private Map<String, String> extraHeaders = new HashMap<>();


    public WebSurfingViewClient(WebSurfingActivity activity, WebView webView, SurfingCallback callback) {
        new ExternalSchemeList();
        this.callback = callback;
        this.extraHeaders.put("X-Requested-With", "");
        this.webView = webView;
        this.activity = activity;
    }

    public Map<String, String> getExtraHeaders() {
        // Returns the live map used by shouldOverrideUrlLoading, so added headers apply to later
        // link loads.
        return extraHeaders;
    }

    public void addHeader(String name, String value) {
        this.extraHeaders.put(name, value);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (pageState==1) {
            if (callback != null)
                callback.onPageLoaded(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageState = 1;
        if (callback != null) {
            // Notified before the base onPageStarted runs and before the status view is hidden.
            callback.notifyPageStarted(url);
        }
        super.onPageStarted(view, url, favicon);
        activity.setStatusVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (callback != null)
            callback.onLoadError(failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Reports the request URL rather than the error description.
        if (callback != null)
            callback.onLoadError(request.getUrl().toString());
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the URL, which leaves it to the callback.
        if (callback.shouldOverrideUrl(url)) {
            return true;
        } else {
            // Otherwise loads through the construction-time WebView so extraHeaders are sent,
            // and returns true so the WebView does not load it a second time without them.
            webView.loadUrl(url, extraHeaders);
            return true;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler is neither told to proceed nor to cancel, so the page is not loaded.
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent event) {
        return super.shouldOverrideKeyEvent(webView, event);
    }

    public interface SurfingCallback {
        /**
         * Returning true stops the client from loading the URL at all.
         */
        boolean shouldOverrideUrl(String url);
        void notifyPageStarted(String url);
        void onLoadError(String error);

        void onPageLoaded(String url);
    }

}
