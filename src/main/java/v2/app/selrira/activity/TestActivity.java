/*
 * WebView screen with JavaScript, zoom and geolocation that loads a fixed page with a shared
 * header map. Overridden navigations are reloaded with the same headers, so they stay inside the
 * WebView. A geolocation request from a page shows a dialog; on OK the fine-location permission is
 * checked and either granted at once or requested with code 1, with the origin and callback stored
 * until onRequestPermissionsResult completes them. Back steps through WebView history while the
 * WebView has focus.
 */
package v2.app.selrira.activity;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import v2.app.selrira.ui.view.NestedWebView;

public class TestActivity extends AppCompatActivity
{
    /**
     * Header map sent with every load; it is created empty just before the first loadUrl.
     */
    Map<String, String> headers;
    private NestedWebView webView;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingOrigin;

    @Override
    public void onBackPressed() {
        // Goes back in page history only when the WebView is focused and has history; otherwise it
        // does the default back handling and finishes.
        if (webView.isFocused() && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCore.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new UrlOverrideClient());
        settings.setGeolocationEnabled(true);
        webView.setWebChromeClient(new GeolocationChromeClient());
        headers = new HashMap<String, String>();
        webView.loadUrl("http://surfmirror.example/", headers);
        // This client reloads every request-based navigation with headers and returns true, so the
        // WebView does not load it on its own. Both intercept overrides defer to WebViewClient,
        // which returns null and lets the WebView load normally.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            @TargetApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView webView2, WebResourceRequest webResourceRequest) {
                return super.shouldInterceptRequest(webView2, webResourceRequest);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return super.shouldInterceptRequest(webView, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                webView.loadUrl(webResourceRequest.getUrl().toString(), headers);
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in requestLocation; an empty result counts as denied.
        if (requestCode == 1) {
            // an empty result means the request was cancelled
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Nothing to complete when no geolocation request is pending.
            if (pendingGeoCallback == null) return;
            this.pendingGeoCallback.invoke(this.pendingOrigin, granted, false);
        }
    }

    public class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // OK goes on to the permission check; Cancel or dismissing the dialog denies. The
            // false retain flag means the WebView asks again on the next request.
            new MaterialAlertDialogBuilder(TestActivity.this)
                    .setMessage(origin + " wants to use your device location.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestLocation(origin, callback))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .show();
        }

        private void requestLocation(String origin, GeolocationPermissions.Callback callback) {
            // When fine location is already granted, the page is allowed at once without a system
            // prompt.
            if (ContextCompat.checkSelfPermission(TestActivity.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before the request because the answer arrives later in
            // onRequestPermissionsResult; a second prompt before then overwrites the first.
            pendingOrigin = origin;
            pendingGeoCallback = callback;
            ActivityCompat.requestPermissions(TestActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        }
    }

    /**
     * Handles the older String-based callback: reloads the URL with headers and returns true so
     * the WebView does not load it itself.
     */
    public class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url, headers);
            return true;
        }
    }
}
