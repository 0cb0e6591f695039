/*
 * Forwards WebView page events to a single PageLoadListener: finished pages, load errors and
 * navigation requests. While a listener is set it takes over every navigation. Without one the
 * WebView behaves as it does by default.
 */
package app.selrira.utils.network;

import android.annotation.TargetApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class PageLoadClient extends WebViewClient
{
    /**
     * The progress bar argument is not kept. Only the listener is stored, and it may be null.
     */
    public PageLoadClient(PageLoadListener listener, DonutProgress progressBar)
    {
        this.listener = listener;
    }

    public interface PageLoadListener
    {
        void onPageLoaded(String url);

        void onLoadError(String url);

        void onUrlOpen(String url);
    }

    private PageLoadListener listener;

    @Override
    public void onPageFinished(WebView view, String url)
    {
        if (listener != null)
        {
            listener.onPageLoaded(url);
        }
    }

    /**
     * This older callback receives only the failing URL. Main-frame failures reach the listener
     * through it on older platforms.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if (listener != null)
        {
            listener.onLoadError(failingUrl);
        }
    }

    /**
     * On newer platforms this overload is also called for subresources such as images, so
     * onLoadError may fire for URLs other than the page itself.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        if (listener != null)
        {
            listener.onLoadError(request.getUrl().toString());
        }
    }

    /**
     * Returning true tells the WebView not to load the URL itself. The listener must call loadUrl
     * if the page should open. With no listener, false lets the WebView navigate normally.
     */
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        if (listener != null)
        {
            listener.onUrlOpen(request.getUrl().toString());
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (listener != null)
        {
            listener.onUrlOpen(url);
            return true;
        }
        return false;
    }
}
