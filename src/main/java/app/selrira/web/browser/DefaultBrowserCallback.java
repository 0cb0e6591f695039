/*
 * Stateless BrowserListener with one shared instance; AppBrowser.init attaches it to every client.
 */
package app.selrira.web.browser;

public final class DefaultBrowserCallback implements BrowserWebViewClient.BrowserListener {
    public static final DefaultBrowserCallback INSTANCE = new DefaultBrowserCallback();

    private DefaultBrowserCallback() {
        // prevent instantiation
    }
}
