/*
 * Shows a web page in an AppBrowser view with a circular progress bar, a spinner dialog and an
 * optional close button. onCreate loads the URL passed in "extra_url", or else the login page with
 * any saved referrer appended as the query string. The browser's page callbacks dismiss the
 * dialog, and link overrides show the progress bar. The chrome client feeds load progress to the
 * bar and hands file-chooser requests to a system picker, whose result returns through
 * onActivityResult under request code 1.
 */
package v2.app.selrira.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dinuscxj.progressbar.CircleProgressBar;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.model.SurfResponse;
import app.selrira.web.browser.AppBrowser;
import app.selrira.web.browser.BrowserWebViewClient;
import app.selrira.webview.WebCallback;

public class AppBrowserActivity extends BaseSurfActivity
        implements WebCallback, BrowserWebViewClient.BrowserCallback {

    private static final String TAG = AppBrowserActivity.class.getSimpleName();

    private AppBrowser browser;
    private Handler handler;
    private CircleProgressBar progressBar;
    private ProgressDialog loadingDialog;
    private ValueCallback<Uri> file;
    private ValueCallback<Uri[]> fileArray;

    @Override
    public void onLogout() {
        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task first, so back cannot return to this
        // browser after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        finish();
    }

    @Override
    public void onPageError(String errorMessage) {

        dismissLoadingDialog();
    }

    @Override
    public void handleSurfResult(SurfResponse response) {
    }


    @Override
    public void onPageLoaded(String url) {

        dismissLoadingDialog();
    }

    @Override
    public boolean onPageStart(String url) {
        return false;
    }

    /**
     * Runs on the UI thread because the dialog is a view. loadingDialog is non-null only after
     * ensureLoadingDialog, which onCreate calls.
     */
    private void dismissLoadingDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }


    @Override
    public boolean onUrlOverride(String url) {

        showProgressBar();

        return true;
    }

    private void ensureLoadingDialog() {

        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setMessage(getString(R.string.web_please_wait));
        }
    }

    /**
     * Once shown, the bar hides itself 10 000 ms later even if no progress arrives;
     * onProgressChanged may hide it sooner.
     */
    private void showProgressBar() {
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.setVisibility(View.GONE),  10_000);
            }
        });
    }


    void setupChromeClient() {
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Falls back to the bundled video_poster drawable when WebView supplies no default
                // poster.
                return (super.getDefaultVideoPoster() == null) ? BitmapFactory.decodeResource(getResources(), R.drawable.video_poster) : super.getDefaultVideoPoster();
            }


            @Override
            public void onPermissionRequest(PermissionRequest request) {

                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress strictly between 0 and 100 updates the bar, and 0 or 100 hides it. For
                // example, 45 sets the bar to 45, and 100 hides it.
                new Handler(Looper.getMainLooper()).post(() -> {

                    Log.d(TAG, "onProgressChanged: " + newProgress);
                    if (newProgress > 0 && newProgress < 100) {
                        progressBar.setProgress(newProgress);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept so onActivityResult can answer it; request code 1 ties the picker result
                // back to this callback.
                fileArray = filePathCallback;

                // creating intent to receive a file
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each stored callback gets one value: the picked Uri, or null when the user cancels or
        // data is missing. Both callbacks are then cleared so the next chooser starts fresh.
        if (requestCode == 1) {
            if (file != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (result != null) {
                    file.onReceiveValue(result);
                } else{
                    file.onReceiveValue(null);
                }
            }

            if (fileArray != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (result != null) {
                    fileArray.onReceiveValue(new Uri[]{result});
                } else{
                    fileArray.onReceiveValue(null);
                }
            }

            file = null;
            fileArray = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and shows the bar for that load. Only when there is no
        // history does it stop loading and close.
        if (browser.canGoBack()) {
            browser.goBack();
            showProgressBar();
            return;
        } else {
            browser.stopLoading();
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        handler = new Handler();
        progressBar = findViewById(R.id.progress_bar);
        browser = findViewById(R.id.browser_core);
        // The fixed mobile user agent is set before init and before any load, so the loads started
        // below carry it.
        browser.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        browser.init(this, this, false);

        String url = getIntent().getStringExtra("extra_url");
        boolean showBurger = getIntent().getBooleanExtra("extra_show_burger", false);

        LinearLayout burgerLayout = findViewById(R.id.burger_layout);
        // The close button plays a scale animation and finishes 200 ms later, leaving time for the
        // animation to play.
        burgerLayout.setOnClickListener(v -> {

            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_in));
            handler.postDelayed(this::finish, 200);
        });

        burgerLayout.setVisibility(showBurger ? View.VISIBLE : View.GONE);

        // The chrome client and the dialog must exist before loading starts, because progress and
        // page callbacks use them.
        setupChromeClient();
        ensureLoadingDialog();
        showProgressBar();

        if (url != null) {
            browser.loadUrl(url);
        } else {
            // With no URL, the login page opens, and a saved referrer is appended raw as the
            // query. For example, referrer "ref=5" gives baseUrl + "/login.php?ref=5".
            String referrer = PrefsUtil.getString(this, "REFERRER");

            if (referrer.isEmpty()) {
                browser.loadUrl(AppConfig.buildUrl(AppConfig.loginPath));
            } else {

                browser.loadUrl(AppConfig.buildUrl(AppConfig.loginPath) + "?" + referrer);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears AppCore's shared current-activity slot while paused; onResume sets it back.
        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppCore.getInstance().setCurrentActivity(this);
    }
}
