/*
 * Adapts WebView events for the social surfing screen into SocialCallback calls and reloads
 * clicked links with custom headers. onPageStarted marks pageStage and hides the activity's status
 * view, onPageFinished reports only after that mark, and errors go to the callback. Link
 * navigations are loaded again in the WebView given at construction. They carry the header map,
 * which starts with an empty X-Requested-With and grows through addHeader.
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

import v2.app.selrira.activity.WebSurfSocialActivity;

public class WebSurfSocialViewClient extends WebViewClient {

    private static final int LOADED = 1;
    private WebSurfSocialActivity activity;
    private WebView webView;
    private SocialCallback callback;
    private int pageStage;
    private Map<String, String> extraHeaders = new HashMap<>();

    private void notifyPageLoaded(WebView webView, String url) {
        // Because pageStage stays LOADED once set, every finish after the first start is reported.
        if (pageStage == LOADED) {
            if (callback != null)
                callback.onPageLoaded(url);
        }
    }

    public WebSurfSocialViewClient(WebSurfSocialActivity activity, WebView webView, SocialCallback callback) {
        this.callback = callback;
        this.extraHeaders.put("X-Requested-With", "");
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Returns the live map that shouldOverrideUrlLoading sends, so edits made by callers affect
     * later navigations.
     */
    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public void addHeader(String name, String value) {
        // Replaces any earlier value for the same name, including X-Requested-With.
        this.extraHeaders.put(name, value);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        notifyPageLoaded(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageStage = LOADED;
        if (callback != null) {
            // The answer only gates the base call; the navigation continues and the status view is
            // hidden regardless.
            if (callback.shouldLoad(url)){
                super.onPageStarted(view, url, favicon);
            }
        }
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
        // Passes the request URL, not the error, to onLoadError.
        if (callback != null)
            callback.onLoadError(request.getUrl().toString());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // With no callback the base class handles the error, which cancels the load.
        if (callback != null)
            callback.onSslError(view, handler, error);
        else
            super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent event) {
        return super.shouldOverrideKeyEvent(webView, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loads through the WebView given at construction so extraHeaders accompany the
        // navigation, and returns true so the WebView does not load it a second time.
        webView.loadUrl(url, extraHeaders);
        return true;
    }

    /**
     * Every method is called from the client above, and onLoadError receives a failing URL rather
     * than a message.
     */
    public interface SocialCallback {
        boolean shouldLoad(String url);
        void onLoadError(String error);
        void onSslError(WebView view, SslErrorHandler handler, SslError error);

        void onPageLoaded(String url);
    }

}
