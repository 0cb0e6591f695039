/*
 * Hosts the sign-in web page inside a LoginBrowser and adds native chrome around it: a circular
 * load-progress bar, a reload button and one-time tutorial overlays. onCreate must run first,
 * because it sets up the browser, cookies and progress bar that every other method relies on, and
 * then loads the login page (or restores the saved page state). Page progress from the
 * WebChromeClient and navigation events from the LoginWebClient callbacks both drive the same
 * progress bar. While the activity is resumed it registers itself with AppCore as the current
 * activity, and it clears that registration on pause.
 */
package v2.app.selrira.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.mikepenz.iconics.view.IconicsImageView;

import app.selrira.utils.PrefsUtil;
import app.selrira.web.login.LoginBrowser;
import app.selrira.web.login.LoginWebClient;
import app.selrira.webview.WebCallback;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;

public class LoginActivity extends AppCompatActivity implements WebCallback, LoginWebClient.LoginListener {

    private LoginBrowser browser;
    private CircleProgressBar progressBar;

    /**
     * Installs a WebChromeClient that supplies a bundled fallback poster when WebView has none,
     * auto-grants only the protected-media-ID resource on permission requests, and mirrors page
     * load progress into progressBar.
     */
    private void configureWebView() {
        browser.setWebChromeClient(new WebChromeClient() {

            @Override
            public Bitmap getDefaultVideoPoster() {
                if (super.getDefaultVideoPoster() == null){
                    return BitmapFactory.decodeResource(LoginActivity.this.getResources(), R.drawable.video_poster);
                } else {
                    return super.getDefaultVideoPoster();
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            // The callback may arrive off the main thread, so the view update is posted to the
            // main looper. For example, 45 shows the bar at 45%, while 0 and 100 both hide it.
            @Override
            public void onProgressChanged(WebView view, final int progress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progress > 0 && progress < 100) {
                        progressBar.setProgress(progress);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                super.onProgressChanged(view, progress);
            }
        });
    }

    /**
     * Shows the bar for a fixed 10 seconds regardless of real progress. It is used where a
     * navigation starts but no progress value is available yet. The null check guards calls made
     * before onCreate has found the view.
     */
    private void showProgressBriefly() {
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    progressBar.setVisibility(View.GONE);
                }, 10000);
            }
        });
    }

    /**
     * Shows the authorization hint only until the user completes it once. The INSTRUCTION_AUTH
     * flag is written only by the completion listener, so a showcase that never completes will
     * show again next time.
     */
    private void showAuthInstruction(){
        if (PrefsUtil.getBoolean(this, "INSTRUCTION_AUTH")) return;
        FancyShowCaseView.Builder showcaseBuilder = new FancyShowCaseView.Builder(this);
        showcaseBuilder.title(getResources().getString(R.string.instruction_auth));
        showcaseBuilder.focusShape(FocusShape.ROUNDED_RECTANGLE);
        showcaseBuilder.titleStyle(R.style.ShowcaseTitle, 17);
        showcaseBuilder.closeOnTouch(true);
        FancyShowCaseView showcase = showcaseBuilder.build();
        FancyShowCaseQueue showcaseSequence = new FancyShowCaseQueue();
        showcaseSequence.add(showcase);
        showcaseSequence.show();
        showcaseSequence.setCompleteListener(() -> PrefsUtil.putBoolean(this, "INSTRUCTION_AUTH", true));
    }

    /**
     * Same one-shot pattern as the auth hint, gated by INSTRUCTION_REG and triggered from the web
     * client's register-click callback.
     */
    private void showRegInstruction(){
        if (PrefsUtil.getBoolean(this, "INSTRUCTION_REG")) return;
        FancyShowCaseView.Builder showcaseBuilder = new FancyShowCaseView.Builder(this);
        showcaseBuilder.title(getResources().getString(R.string.instruction_reg));
        showcaseBuilder.focusShape(FocusShape.ROUNDED_RECTANGLE);
        showcaseBuilder.titleStyle(R.style.ShowcaseTitle, 17);
        showcaseBuilder.closeOnTouch(true);
        FancyShowCaseView showcase = showcaseBuilder.build();
        FancyShowCaseQueue showcaseSequence = new FancyShowCaseQueue();
        showcaseSequence.add(showcase);
        showcaseSequence.show();
        showcaseSequence.setCompleteListener(() -> PrefsUtil.putBoolean(this, "INSTRUCTION_REG", true));
    }


    @Override
    public void onPageLoaded(String data) {
    }

    @Override
    public void onError(String data) {
    }

    /**
     * Every URL override briefly shows the progress bar, then returns true to the LoginWebClient.
     */
    @Override
    public boolean onUrlOverride(String url) {
        showProgressBriefly();
        return true;
    }

    @Override
    public void onRegisterClick() {
        showRegInstruction();
    }

    @Override
    public boolean shouldLoad(String data) {
        return false;
    }

    public boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Steps back through page history only while the browser has focus and has somewhere to go
     * back to. Otherwise it stops any pending load and closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (browser.isFocused() && browser.canGoBack()){
            browser.goBack();
            showProgressBriefly();
        } else {
            super.onBackPressed();
            browser.stopLoading();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);

        LinearLayout fab_set = findViewById(R.id.fab_set);
        browser = findViewById(R.id.internal_browser);
        // The browser must be initialised with this activity as both callbacks before its settings
        // are changed or a URL is loaded.
        browser.initBrowser(this, this, false);
        browser.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookie acceptance is set per WebView on Lollipop and later; older releases
        // only have the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(browser, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        configureWebView();
        // A recreated activity restores the previous page state instead of reloading. A stored
        // REFERRER value is appended raw as the query string, so a value "abc" gives the login URL
        // plus "?abc".
        if (savedInstanceState != null){
            browser.restoreState(savedInstanceState);
        } else {
            String url = PrefsUtil.getString(this, "REFERRER");
            if (url.isEmpty()) {
                browser.loadUrl(AppConfig.buildUrl(AppConfig.loginPath));
            } else {
                browser.loadUrl(AppConfig.buildUrl(AppConfig.loginPath) + "?" + url);
            }
        }

        IconicsImageView reloadButton = findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            // The 200 ms delay lets the scale animation play before the reload. Without a network
            // the tap only animates.
            new Handler().postDelayed(() -> {
                if (isNetworkAvailable()) {
                    browser.reload();
                }
            }, 200);
        });

        showAuthInstruction();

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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        browser.saveState(outState);
    }

}
