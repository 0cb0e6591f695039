/*
 * Contract for loaders that fetch a URL and return a RedirectResponse.
 */
package app.selrira.webview;

import app.selrira.utils.model.RedirectResponse;

public interface PageLoader {

    RedirectResponse load(String url, androidx.appcompat.app.AppCompatActivity callback);
}
