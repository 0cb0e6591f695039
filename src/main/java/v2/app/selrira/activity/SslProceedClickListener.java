/*
 * Dialog button listener that accepts a WebView SSL error: it first sets the activity's
 * ignoreSslErrors flag, then tells the handler to proceed with loading.
 */
package v2.app.selrira.activity;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslProceedClickListener implements DialogInterface.OnClickListener {
    private final WebSurfEmailActivity activity;
    private final SslErrorHandler errorHandler;

    SslProceedClickListener(WebSurfEmailActivity activity, SslErrorHandler handler) {
        this.activity = activity;
        this.errorHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.ignoreSslErrors = true;
        errorHandler.proceed();
    }
}
