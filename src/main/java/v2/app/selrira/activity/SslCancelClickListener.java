/*
 * Dialog button listener that cancels the pending WebView SSL error, so the page with the
 * certificate problem is not loaded.
 */
package v2.app.selrira.activity;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslCancelClickListener implements DialogInterface.OnClickListener {
    private final SslErrorHandler errorHandler;

    SslCancelClickListener(WebSurfEmailActivity activity, SslErrorHandler handler) {
        this.errorHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorHandler.cancel();
    }
}
