package app.selrira.web.login;

import android.app.Activity;
import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.selrira.web.browser.BrowserWebViewClient;
import app.selrira.webview.MessageRouter;
import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;

/**
 * Carries the sign-in pages the way the in-app browser carries the site: the form is posted again
 * with the auth token, the session and account are saved, and the site's reply is routed by
 * MessageRouter (a redirect to /main.php opens the main screen).
 */
public class LoginWebClient extends BrowserWebViewClient {

    public interface LoginListener {
        void onPageLoaded(String url);

        void onError(String url);

        boolean onUrlOverride(String url);

        void onRegisterClick();

        boolean shouldLoad(String url);
    }

    private final LoginListener listener;

    public LoginWebClient(Activity activity, WebView webView, LoginListener listener, boolean passThrough) {
        super(activity, webView, new ListenerCallback(listener), passThrough);
        this.listener = listener;
    }

    /**
     * The site's reply to the login screen, whatever screen set a callback before; the session it
     * saved goes to the WebView's cookie store too, where the settings calls read it.
     */
    @Override
    protected void postJsonMessage(String json, String fromUrl) {
        CookieManager.getInstance().setCookie(AppConfig.baseUrl, "session=" + AppCore.getStorage().getSessionCookie());
        AppCore.setCallback(null);
        MessageRouter.routeMessage(json, fromUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("/reg.php")) {
            listener.onRegisterClick();
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * The browser's callbacks told to the login screen; the login page itself is no logout.
     */
    private static class ListenerCallback implements BrowserCallback {
        private final LoginListener listener;

        ListenerCallback(LoginListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onPageStart(String url) {
            return listener.shouldLoad(url);
        }

        @Override
        public boolean onUrlOverride(String url) {
            return listener.onUrlOverride(url);
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onPageError(String url) {
            listener.onError(url);
        }

        @Override
        public void onPageLoaded(String url) {
            listener.onPageLoaded(url);
        }
    }
}
