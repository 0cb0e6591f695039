package v2.app.selrira.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;

import okhttp3.Cookie;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import v2.app.selrira.ui.ToastHelper;
import app.selrira.webview.MessageRouter;
import app.selrira.webview.WebSurfingViewClient;
import v2.app.selrira.ui.view.LineIndicatorView;
import v2.app.selrira.ui.view.NestedWebView;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.model.Click;
import app.selrira.utils.model.SurfResponse;
import app.selrira.utils.network.AppLogger;
import app.selrira.utils.network.CountdownTask;
import app.selrira.utils.network.IntentResolver;
import app.selrira.utils.network.OkHttpImageDownloader;
import app.selrira.utils.network.ServerApi;
import app.selrira.utils.network.TimedEvents;
import v2.app.selrira.utils.shared.BaseWebViewFragment;

public class WebSurfingActivity extends BaseSurfActivity
        implements WebSurfingViewClient.SurfingCallback, BaseWebViewFragment.TapListener {

    // ── Inner classes ─────────────────────────────────────────────────────────

    class SearchJsBridge {
        @JavascriptInterface
        public void getSearchQuery(String query) {
            Log.e("SearchQuery", query);
            if (!query.trim().isEmpty()) searchQueries.add(query);
        }

        @JavascriptInterface
        public void getSearchQueryAndReview(String query) {
            runOnUiThread(() -> {
                Log.e("SearchQuery", query);
                if (!query.trim().isEmpty()) searchQueries.add(query);
                // debounce
                debounceHandler.removeCallbacksAndMessages(null);
                debounceHandler.postDelayed(() -> {
                    handleUrlChange(webView.getUrl());
                }, 500);
            });
        }

        @JavascriptInterface
        public void processFormData(String formId, String fieldName, String fieldValue) {
        }
        @JavascriptInterface
        public void log(String message) {
            Log.e("JavaScriptInterface-log", message);
        }
        @JavascriptInterface
        public void onClick() {
            Log.e("JavaScript", "Click");
            runOnUiThread(() -> {
                webView.loadUrl("javascript:(function() {   " +
                        "let query = ' ';\n" +
                        "  let domain = location.hostname;\n" +
                        "  domain = domain.replace('www.', '');\n" +
                        "  if (domain == 'google.com' || domain.search(/^google\\.(\\w\\w|com\\.\\w\\w)$/) != -1) {\n" +
                        "    query = document.querySelector('input[name=q]').value;\n" +
                        "  } else if (domain == 'yandex.com' || domain.search(/^yandex\\.\\w\\w$/) != -1) {\n" +
                        "    query = document.querySelector('input[name=text]').value;\n" +
                        "  } else if (domain == 'bing.com' || domain.search(/^bing\\.\\w\\w$/) != -1) {\n" +
                        "    query = document.querySelector('input[name=q]').value;\n" +
                        "  } else if (domain.search(/^mail\\.\\w\\w$/) != -1) {\n" +
                        "    query = document.querySelector('input[id=q]').value;\n" +
                        "  } else if (domain == 'youtube.com' || domain == 'm.youtube.com') {\n" +
                        "    query = document.querySelector('input[name=search]').value;}\n" +
                        "if(query == '') query = ' ';\n" +
                        "HTMLOUT.getSearchQueryAndReview(query);})()", webViewClient.getExtraHeaders());
            });
        }
    }

    class CountdownTimerTask extends TimerTask {

        private int count = 0;
        private final int maxTasks;
        private volatile boolean running = true;

        public CountdownTimerTask(int maxTasks) {
            this.maxTasks = maxTasks;
            initMaxTasks();
        }

        private void onFinished() {
            runOnUiThread(() -> {
                setProgressLayoutVisibility(View.GONE);
                onSurfFinished();
            });
        }

        private void onTick() {
            runOnUiThread(() -> {
                setCountText(maxTasks - count);
                progressIndicator.markCurrent(true);
            });
        }

        private void initMaxTasks() {
            runOnUiThread(() -> progressIndicator.setMaxTasks(maxTasks));
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean cancel() {
            setRunning(false);
            return super.cancel();
        }

        @Override
        public void run() {
            onTick();
            count++;
            if (count == maxTasks) {
                onFinished();
                cancel();
            }
        }

    }

    // ── Constants / statics ───────────────────────────────────────────────────

    private static final String TAG = WebSurfingActivity.class.getSimpleName();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    static { timeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

    private static CountdownTask countdownTask;
    private static Thread countdownThread;

    // ── UI fields ─────────────────────────────────────────────────────────────

    private FloatingActionMenu actionMenu;
    private FloatingActionButton fabBack;
    private FloatingActionButton fabSkip;
    private FloatingActionButton fabLink;
    private FloatingActionButton fabGallery;
    private FloatingActionButton fabScreenshot;
    private View rootView;
    private LinearLayout timerLayout;
    private LinearLayout menuLayout;
    private LinearLayout screenshotLayout;
    private LinearLayout blockLayout;
    private LinearLayout reloadLayout;
    private TextView timerText;
    private TextView statusText;
    private TextView titleText;
    private TextView subtitleText;
    private TextView finishedText;
    private TextView noticeText;
    private LinearLayout noticeLayout;
    private IconicsImageView reloadButton;
    private TextView progressText;
    private TextView captionText;
    private TextView infoText;
    private IconicsImageView moreButton;
    LineIndicatorView progressIndicator;
    private TextView messageText;
    private TextView actionButton;
    private LinearLayout captchaLayout;
    private ImageView captchaPreview;
    private ImageView captchaImage;
    private ImageView openButton;
    private LinearLayout progressLayout;
    private TextView countText;
    private TextView openAppButton;
    private TextView openUrlButton;
    private CircleProgressBar loadingBar;
    private LinearLayout loadingLayout;
    private TextView percentText;
    private RelativeLayout controlsLayout;
    private TextView hintText;
    private TextView dialogCloseButton;
    private TextView dialogCountText;
    private LinearLayout dialogTimerLayout;
    private LinearLayout searchLayout;
    private TextView matchCountText;
    private EditText searchInput;
    private TextView openSiteButton;

    // ── Dialogs / web views ───────────────────────────────────────────────────

    private NestedWebView webView;
    private NestedWebView timerWebView;
    private NestedWebView previewWebView;
    private Dialog timerDialog;
    private Dialog previewDialog;
    private ProgressDialog progressDialog;

    // ── Helpers ───────────────────────────────────────────────────────────────

    private SurfResponse surfResponse;
    private WebSurfingViewClient webViewClient;
    private Picasso picasso;
    private SoundPool soundPool;
    private Handler uiHandler;

    private Handler debounceHandler;

    // ── State ─────────────────────────────────────────────────────────────────

    private int soundId = 1;
    private boolean restoreOnNextPageStart = false;
    private boolean navigatingBack = false;
    private boolean reloading = false;
    private String sessionKey = "";
    SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ArrayList<String> visitedUrls;
    private List<String> searchQueries;

    private CountdownTimerTask countdownTimerTask;
    private volatile boolean pageLoading = false;
    private String pendingGeoOrigin;
    private GeolocationPermissions.Callback pendingGeoCallback;

    private boolean scrollRequired;
    int totalSteps;
    int scrolled;

    private boolean searchMatched;
    private ArrayList<String> clickedUrls;
    // ── Scroll listener ───────────────────────────────────────────────────────

    private NestedWebView.ScrollListener scrollListener = new NestedWebView.ScrollListener() {
        @Override
        public void onScrolled(int dy) {
            if (scrollRequired) {
                scrolled += dy;
                int progress = (scrolled * 100 / webView.getPageHeight()) * 100;
                progress = progress / totalSteps;
                if (progress < 100) {
                    percentText.setText(progress + "%");
                } else {
                    percentText.setText("100%");
                    scrollRequired = false;
                }
            }
        }
    };

    // ── Dialogs ───────────────────────────────────────────────────────────────

    private void showPreviewDialog() {
        previewDialog = new Dialog(this, R.style.CustomDialog);
        previewDialog.setContentView(R.layout.dialog_open_site);
        previewDialog.setCancelable(true);
        if (previewDialog.getWindow() != null) {
            previewDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            previewDialog.getWindow().getAttributes().dimAmount = 0.0f;
            previewDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                previewDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                previewDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                previewDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                previewDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        }

        TextView previewCloseButton = previewDialog.findViewById(R.id.btn_close);
        final Dialog dialog = previewDialog;
        previewCloseButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            new Handler().postDelayed(dialog::dismiss, 200L);
        });

        previewWebView = previewDialog.findViewById(R.id.web_view);
        previewWebView.setSoundEffectsEnabled(false);

        WebSettings settings = previewWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setAppCacheEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationDatabasePath(getFilesDir().getPath());
        previewWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        previewWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        previewWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                injectPermissionsPolyfill(previewWebView);
            }
        });
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(previewWebView, true);
        else
            cookieManager.setAcceptCookie(true);

        String cookieDomain = AppConfig.getHost();
        List<Cookie> savedCookies = getSavedCookies(cookieDomain);

        for (Cookie cookie : savedCookies)
            CookieManager.getInstance().setCookie(AppConfig.baseUrl, cookie.toString());

        previewWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return super.getDefaultVideoPoster() == null
                        ? BitmapFactory.decodeResource(getResources(), R.drawable.video_poster)
                        : super.getDefaultVideoPoster();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (ActivityCompat.checkSelfPermission(WebSurfingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(WebSurfingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(WebSurfingActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    pendingGeoOrigin   = origin;
                    pendingGeoCallback = callback;
                } else
                    callback.invoke(origin, false, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (newProgress < 0 || newProgress >= 100)
                        loadingBar.setVisibility(View.GONE);
                    else
                        loadingBar.setProgress(newProgress);
                });
                super.onProgressChanged(view, newProgress);
            }
        });

        previewDialog.show();
    }

    private void showTimerDialog() {
        timerDialog = new Dialog(this, R.style.CustomDialog);
        timerDialog.setContentView(R.layout.dialog_popup);
        timerDialog.setCancelable(false);
        if (timerDialog.getWindow() != null) {
            timerDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            timerDialog.getWindow().getAttributes().dimAmount = 0.0F;
            timerDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                timerDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                timerDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                timerDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                timerDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        }

        dialogTimerLayout = timerDialog.findViewById(R.id.progress_layout);
        dialogCountText   = timerDialog.findViewById(R.id.count_text);
        dialogCloseButton = timerDialog.findViewById(R.id.btn_close);

        final Dialog dialog = timerDialog;
        dialogCloseButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            new Handler().postDelayed(() -> {
                dialog.dismiss();
                timerWebView.loadUrl("about:blank");
            }, 200L);
        });

        timerWebView = timerDialog.findViewById(R.id.web_view);
        timerWebView.setSoundEffectsEnabled(false);

        WebSettings timerSettings = timerWebView.getSettings();
        timerSettings.setJavaScriptEnabled(true);
        timerSettings.setLoadWithOverviewMode(false);
        timerSettings.setUseWideViewPort(false);
        timerSettings.setAppCacheEnabled(true);
        timerSettings.setAllowContentAccess(true);
        timerSettings.setBuiltInZoomControls(true);
        timerSettings.setDisplayZoomControls(true);
        timerSettings.setSupportZoom(true);
        timerSettings.setDomStorageEnabled(true);
        timerSettings.setGeolocationEnabled(true);
        timerSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        timerSettings.setAllowFileAccessFromFileURLs(false);
        timerSettings.setAllowUniversalAccessFromFileURLs(false);
        timerSettings.setGeolocationDatabasePath(getFilesDir().getPath());
        timerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        timerWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        timerSettings.setDatabaseEnabled(true);
        timerSettings.setDomStorageEnabled(true);

        timerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                injectPermissionsPolyfill(timerWebView);
            }
        });

        CookieSyncManager.createInstance(this);
        CookieManager timerCookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            timerCookieManager.setAcceptThirdPartyCookies(timerWebView, true);
        else
            timerCookieManager.setAcceptCookie(true);

        timerWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return super.getDefaultVideoPoster() == null
                        ? BitmapFactory.decodeResource(getResources(), R.drawable.video_poster)
                        : super.getDefaultVideoPoster();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (ActivityCompat.checkSelfPermission(WebSurfingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(WebSurfingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(WebSurfingActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    pendingGeoOrigin   = origin;
                    pendingGeoCallback = callback;
                } else
                    callback.invoke(origin, false, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (newProgress < 0 || newProgress >= 100)
                        loadingBar.setVisibility(View.GONE);
                    else
                        loadingBar.setProgress(newProgress);
                });
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private void dismissProgress() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
        }
    }

    private void closeSearch() {
        searchLayout.setVisibility(View.GONE);
        webView.findAllAsync("");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    private void initViews() {
        uiHandler      = new Handler();
        debounceHandler = new Handler();

        timerText      = findViewById(R.id.timer_text);
        titleText      = findViewById(R.id.title_text);
        subtitleText   = findViewById(R.id.subtitle_text);
        finishedText   = findViewById(R.id.finished_text);
        timerLayout    = findViewById(R.id.timer_layout);
        menuLayout     = findViewById(R.id.menu_layout);
        screenshotLayout = findViewById(R.id.screenshot_layout);
        blockLayout    = findViewById(R.id.block_layout);
        reloadLayout   = findViewById(R.id.reload_layout);

        noticeText      = findViewById(R.id.notice_text);
        noticeLayout    = findViewById(R.id.notice_layout);
        reloadButton    = findViewById(R.id.reload_button);
        progressText    = findViewById(R.id.info_text);
        captionText     = findViewById(R.id.caption_text);
        infoText        = findViewById(R.id.information_text);
        moreButton      = findViewById(R.id.more_button);
        progressIndicator = findViewById(R.id.line_progressbar);
        messageText     = findViewById(R.id.message_text);
        actionButton    = findViewById(R.id.action_button);
        captchaLayout   = findViewById(R.id.captcha_layout);
        captchaPreview  = findViewById(R.id.imageCaptchaPreview);
        captchaImage    = findViewById(R.id.imageCaptcha);
        openButton      = findViewById(R.id.open_button);

        progressLayout  = findViewById(R.id.progress_layout);
        countText       = findViewById(R.id.count_text);
        openAppButton   = findViewById(R.id.open_app_button);
        openUrlButton   = findViewById(R.id.open_url_button);
        loadingBar      = findViewById(R.id.progress_bar);
        loadingLayout   = findViewById(R.id.loading_layout);
        TextView openWebButton = findViewById(R.id.open_web_button);

        controlsLayout  = findViewById(R.id.controls_layout);
        hintText        = findViewById(R.id.hint_text);
        actionMenu      = findViewById(R.id.floating_button_menu);
        actionMenu.setOnMenuButtonClickListener(v -> {
            if (scrollRequired) {
                ToastHelper.showToast(getString(R.string.description_scroll), "BOTTOM");
                actionMenu.close(false);
            } else {
                if (actionMenu.isOpened())
                    actionMenu.close(true);
                else
                    actionMenu.open(true);
            }
        });

        fabBack       = findViewById(R.id.fab_back);
        fabSkip       = findViewById(R.id.fab_skip);
        fabLink       = findViewById(R.id.fab_link);
        fabGallery    = findViewById(R.id.fab_gallery);
        fabScreenshot = findViewById(R.id.fab_screenshot);

        rootView  = findViewById(R.id.root_view);
        statusText = findViewById(R.id.status_text);

        openSiteButton = findViewById(R.id.open_site_button);
        percentText    = findViewById(R.id.percent_text);

        searchLayout   = findViewById(R.id.search_layout);
        matchCountText = findViewById(R.id.match_count_text);
        searchInput    = findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                webView.findAllAsync(searchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ImageView controlsCloseButton = findViewById(R.id.controls_close_button);
        controlsCloseButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::closeSearch, 200L);
        });

        ImageView controlsNextButton = findViewById(R.id.controls_next_button);
        controlsNextButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::findNext, 200L);
        });

        menuLayout.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(() -> showMenu(v), 200L);
        });

        screenshotLayout.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::takeScreenshot, 200L);
        });

        blockLayout.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::blockSite, 200L);
        });

        reloadLayout.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::loadSurfData, 200L);
        });

        reloadButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::reloadPage, 200L);
        });

        moreButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::showMoreMenu, 200L);
        });

        actionButton.setOnClickListener(v -> {
            actionButton.setVisibility(View.GONE);
            onActionClick();
        });

        openButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::openSurfUrl, 200L);
        });

        openAppButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::openApp, 200L);
        });

        openUrlButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::openUrlInBrowser, 200L);
        });

        openSiteButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
            uiHandler.postDelayed(this::openSiteInDialog, 200L);
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.web_view);
        webView.setScrollListener(scrollListener);
        webView.setVisibility(View.VISIBLE);
        webView.setSoundEffectsEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);

        webView.addJavascriptInterface(new SearchJsBridge(), "HTMLOUT");

        webViewClient = new WebSurfingViewClient(this, webView, this);
        webView.setWebViewClient(webViewClient);

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        else
            cookieManager.setAcceptCookie(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return super.getDefaultVideoPoster() == null
                        ? BitmapFactory.decodeResource(getResources(), R.drawable.video_poster)
                        : super.getDefaultVideoPoster();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (ActivityCompat.checkSelfPermission(WebSurfingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(WebSurfingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(WebSurfingActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    pendingGeoOrigin   = origin;
                    pendingGeoCallback = callback;
                } else
                    callback.invoke(origin, false, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (newProgress < 0 || newProgress >= 100)
                        loadingBar.setVisibility(View.GONE);
                    else
                        loadingBar.setProgress(newProgress);
                });
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            int currentMatch = numberOfMatches > 0 ? activeMatchOrdinal + 1 : activeMatchOrdinal;
            matchCountText.setText(String.format("%d / %d", currentMatch, numberOfMatches));
        });
    }

    private void openApp() {
        String surfUrl    = surfResponse.getSurf().getUrl();
        String appPackage = getQueryParam(surfUrl, "app");
        String appUrl     = getQueryParam(surfUrl, "url");
        try {
            Intent intent = IntentResolver.resolve(getApplicationContext(), appPackage, appUrl);
            if (intent != null)
                startActivity(intent);
            else if (appPackage.equals("org.telegram.messenger"))
                showToast(getString(R.string.tg_not_installed));
            else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onActionClick() {
        if (surfResponse.getSurf().getCaptchaDisabled() == 1)
            sendSurfQuery();
        else if (surfResponse.getSurf().getVerifyWithRecaptcha() != null && !PrefsUtil.getBoolean(this, "OLD_CAPTCHA"))
            verifyRecaptcha(surfResponse.getSurf().getVerifyWithRecaptcha());
        else {
            actionButton.setVisibility(View.GONE);
            showCaptcha(surfResponse.getSurf().getCaptchaSmall(), surfResponse.getSurf().getCaptchaBig(), this);
        }
    }

    private void openUrlInBrowser() {
        String surfUrl = surfResponse.getSurf().getUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(surfUrl)));
        openUrlButton.setVisibility(View.GONE);
    }

    private void openSiteInDialog() {
        showPreviewDialog();
        String userAgent = webView.getSettings().getUserAgentString();
        previewWebView.getSettings().setUserAgentString(userAgent);
        previewWebView.loadUrl(surfResponse.getSurf().getInstructionsUrl(), webViewClient.getExtraHeaders());
    }

    private void openSurfUrl() {
        if (surfResponse != null && surfResponse.getSurf() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(surfResponse.getSurf().getUrl()));
            startActivity(intent);
        }
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            navigatingBack = true;
        }
    }

    private void onSurfFinished() {
        captchaLayout.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        surfResponse.finishLastClick();

        Click click = surfResponse.getSurf().nextClick();
        if (click != null) {
            showClickInfo(click);
            showTaskProgress(surfResponse.getSurf().getClicks().size(), surfResponse.getSurf().getClickIndex());
            surfResponse.startNewClick();
        } else {
            if (surfResponse.getSurf().getScreenshots() != null) {
                showMessageWithTimer();
            } else {
                surfResponse.getSurf().markStarted();
                showRetryButton();
            }
        }
    }

    private void findNext() {
        searchInput.clearFocus();
        webView.findNext(true);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    private void restoreProgress() {
        captchaLayout.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);

        if (surfResponse == null || surfResponse.getSurf() == null) return;

        int timerSeconds;
        Click click = surfResponse.getSurf().getCurrentClick();

        if (click != null) {
            showClickInfo(click);
            showTaskProgress(surfResponse.getSurf().getClicks().size(), surfResponse.getSurf().getClickIndex());
            if (!click.isDone()) return;
            timerSeconds = click.getTimerSeconds();
        } else {
            timerSeconds = Integer.valueOf(surfResponse.getSurf().getTimer());
        }

        startTaskTimer(timerSeconds);
    }

    final void showLoadFailed() {
        showToast(getString(R.string.status_load_failed));
        openAppButton.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.INVISIBLE);
        setMessageVisibility(View.GONE);
        showRetryButton();
    }

    private void showLinkDialog() {
        AlertDialog.Builder builderInfo = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        edittext.setLayoutParams(lp);
        builderInfo.setView(edittext);

        builderInfo.setTitle("Скриншот")
                .setMessage("Введите ссылку на файл")
                .setCancelable(true)
                .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        sendScreenshotLink(progressIndicator.getIndexTask(), edittext.getText().toString());
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builderInfo.create().show();
    }

    private void showLoading() {
        setWebAndLoadingVisible(false, true);
    }

    private void dismissProgressNow() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
        }
    }

    private void showMessageOnly() {
        setProgressLayoutVisibility(View.GONE);
        setMessageVisibility(View.VISIBLE);
        messageText.setText(Html.fromHtml(surfResponse.getSurf().getInstructions()));
        openAppButton.setVisibility(View.VISIBLE);
    }

    private void showMessageWithTimer() {
        setControlsVisible(surfResponse.getSurf().getScreenshots() != null);
        setProgressLayoutVisibility(View.GONE);
        setMessageVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        messageText.setText(Html.fromHtml(surfResponse.getSurf().getInstructions()));

        controlsLayout.setVisibility(View.VISIBLE);
        actionMenu.setVisibility(View.VISIBLE);

        TimedEvents timedEvents = new TimedEvents();
        timedEvents.setListener((time) ->
                runOnUiThread(() -> {
                    if (time == 1000)
                        hintText.setVisibility(View.VISIBLE);
                    else if (time == 3000)
                        hintText.setVisibility(View.GONE);
                }));
        timedEvents.start(1000, 3000);
    }

    private void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
        searchInput.setText("");
        searchInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        openAppButton.setVisibility(View.GONE);
    }

    private void sendSurfQuery() {
        final String redirectUrl = webView.getUrl();
        new Thread(() -> ServerApi.confirmSurf(surfResponse, sessionKey, redirectUrl)).start();
    }

    private void reportMessage() {
        String lastJson    = MessageRouter.lastJson;
        String lastFromUrl = MessageRouter.lastFromUrl;
        MessageRouter.routeMessage(lastJson, lastFromUrl);
        Toast.makeText(this, getString(R.string.report_sent), Toast.LENGTH_LONG).show();
    }

    private void stopCountdown() {
        if (countdownThread != null && countdownThread.getState() != Thread.State.TERMINATED) {
            countdownTask.stop();
            countdownThread = null;
        }
        if (countdownTimerTask != null && countdownTimerTask.isRunning())
            countdownTimerTask.cancel();
    }

    private FancyShowCaseView createShowcase(FancyShowCaseQueue sequence, View anchor, int screenResource, int instructionResource) {
        FancyShowCaseView.Builder builder = new FancyShowCaseView.Builder(this);
        builder.focusOn(anchor);
        builder.focusShape(FocusShape.ROUNDED_RECTANGLE);
        builder.roundRectRadius(0);
        builder.closeOnTouch(true);
        builder.customView(screenResource, (view) -> {
            TextView tvInstruction = view.findViewById(R.id.text);
            tvInstruction.setText(instructionResource);
            TextView tvOkay = view.findViewById(R.id.got_it_text);
            tvOkay.setOnClickListener(v -> {
                v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2));
                uiHandler.postDelayed(() -> {
                    sequence.cancel(true);
                    PrefsUtil.putBoolean(this, "INSTRUCTION_SERF", true);
                }, 200L);
            });
        });
        return builder.build();
    }

    private void uploadScreenshot(int index, Bitmap bitmap) {
        int column = index + 1;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP, 50, stream);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("page_id", surfResponse.getSurf().getPageId());
            builder.addFormDataPart("waiting_id", surfResponse.getSurf().getWaitingId());
            builder.addFormDataPart("count", String.valueOf(column));
            builder.addFormDataPart("screenshot_webp", String.valueOf(column) + ".webp",
                    RequestBody.create(MediaType.parse("image/webp"), stream.toByteArray()));
            MultipartBody requestBody = builder.build();
            postMultipart(requestBody);
        }
    }

    private void sendScreenshotLink(int index, String url) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("page_id", surfResponse.getSurf().getPageId());
        builder.addFormDataPart("waiting_id", surfResponse.getSurf().getWaitingId());
        builder.addFormDataPart("count", String.valueOf(index + 1));
        builder.addFormDataPart("screenshot_link", url);
        MultipartBody requestBody = builder.build();
        postMultipart(requestBody);
    }

    private void showScreenshotDialog(Bitmap bitmap) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dlgLayout = inflater.inflate(R.layout.dialog_screenshot, null);
        dialogBuilder.setTitle(getString(R.string.about_program));
        dialogBuilder.setView(dlgLayout);
        ((ImageView) dlgLayout.findViewById(R.id.screenshot))
                .setImageBitmap(bitmap);

        dialogBuilder.setPositiveButton(getString(R.string.button_send),
                (DialogInterface dialog, int which) -> {
                    String description;
                    boolean notShow = false;
                    try {
                        notShow = ((CheckBox) dlgLayout.findViewById(R.id.check_dont_show_warning)).isChecked();
                        description = ((EditText) dlgLayout.findViewById(R.id.screenshot_description)).getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        description = null;
                    }
                    sendReport(description, notShow, bitmap);
                });

        dialogBuilder.setNegativeButton(getString(R.string.button_cancel),
                (DialogInterface dialog, int which) -> dialog.dismiss());
        dialogBuilder.create().show();
    }

    private void injectPermissionsPolyfill(WebView view) {
        String userAgent = webView.getSettings().getUserAgentString();
        if (!userAgent.contains("iPad") && !userAgent.contains("iPhone"))
            view.loadUrl("javascript:"
                    + "if(typeof navigator.permissions === 'undefined'){ \n"
                    + " function Permissions() { \n"
                    + "  this.query = function(object){\n"
                    + "   return new Promise(function(resolve, reject) {\n"
                    + "    function PermissionStatus() { \n\n"
                    + "     if(typeof object !== 'undefined'){\n"
                    + "      switch (object.name) {\n"
                    + "       case 'geolocation':\n"
                    + "        this.state = 'prompt';  \n"
                    + "        break;\n"
                    + "       case 'notifications':\n"
                    + "        this.state = 'prompt';  \n"
                    + "        break;\n"
                    + "       case 'midi':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       case 'camera':\n"
                    + "        this.state = 'prompt';  \n"
                    + "        break;\n"
                    + "       case 'microphone':\n"
                    + "        this.state = 'prompt';  \n"
                    + "        break;\n"
                    + "       case 'background-sync':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       case 'persistent-storage':\n"
                    + "        this.state = 'prompt';  \n"
                    + "        break;\n"
                    + "       case 'accelerometer':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       case 'gyroscope':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       case 'magnetometer':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       case 'clipboard-read':\n"
                    + "        this.state = 'prompt';  \n"
                    + "        break;\n"
                    + "       case 'clipboard-write':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       case 'payment-handler':\n"
                    + "        this.state = 'granted';  \n"
                    + "        break;\n"
                    + "       default:\n"
                    + "        this.state = 'prompt';  \n"
                    + "      }          \n"
                    + "     } else {\n"
                    + "      this.state = 'prompt';  \n"
                    + "     }\n"
                    + "     this.onchange = null; \n"
                    + "    }\n"
                    + "    resolve(new PermissionStatus());   \n"
                    + "   });   \n"
                    + "  }  \n"
                    + " } \n"
                    + " navigator.permissions = new Permissions();    \n"
                    + "}",
                    webViewClient.getExtraHeaders());
    }

    private void uploadScreenshotReport(final String reportId, final Bitmap bitmap) {
        if (surfResponse == null) return;
        new Thread(() -> {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.WEBP, 50, stream);
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                builder.addFormDataPart("report_id", reportId);
                builder.addFormDataPart("page_id", surfResponse.getSurf().getPageId());
                builder.addFormDataPart("screenshot_webp", reportId + ".webp",
                        RequestBody.create(MediaType.parse("image/webp"), stream.toByteArray()));
                MultipartBody body = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                requestBuilder.url(AppConfig.baseUrl + "/ajax/ajax_screenshots_upload.php");
                requestBuilder.post(body);
                Request request = requestBuilder.build();
                okhttp3.Response response = new OkHttpClient().newCall(request).execute();

                if (response != null && response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Log.d(TAG, responseBody);
                } else {
                    Log.d(TAG, "response unsecessful");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void sendReport(final String description, final boolean checked, final Bitmap bitmap) {
        if (surfResponse == null) return;
        final String redirectUrl = webView.getUrl();
        new Thread(() -> {
            try {
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                builder.addFormDataPart("action", "report");
                builder.addFormDataPart("reason", description);
                builder.addFormDataPart("surf_program", AppConfig.version);
                builder.addFormDataPart("answer", checked ? "true" : "false");
                builder.addFormDataPart("page_id", surfResponse.getSurf().getPageId());
                builder.addFormDataPart("real_url", redirectUrl);
                builder.addFormDataPart("android_version", Build.VERSION.RELEASE);
                builder.addFormDataPart("android_device_model", Build.MANUFACTURER + " " + Build.MODEL);
                MultipartBody body = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                requestBuilder.header("User-Agent", surfResponse.getSurf().getUserAgent());
                requestBuilder.url(AppConfig.baseUrl + "/surf_ajax.php");
                requestBuilder.post(body);
                Request request = requestBuilder.build();
                okhttp3.Response response = new OkHttpClient().newCall(request).execute();

                if (response != null && response.isSuccessful()) {
                    showToastOnUiThread(getString(R.string.report_message_sent));
                    String responseBody = response.body().string();
                    Log.d(TAG, responseBody);
                    String replyId = responseBody.substring(responseBody.indexOf(":") + 1)
                            .replace(" ", "");
                    Log.d(TAG, "'" + replyId + "'");
                    if (bitmap != null)
                        uploadScreenshotReport(replyId, bitmap);
                } else {
                    Log.d(TAG, "response unsecessful");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void setControlsVisible(boolean show) {
        if (show) {
            actionMenu.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.VISIBLE);

            actionMenu.isShown();

            fabBack.setOnClickListener(v -> {
                actionMenu.close(true);
                showLoading();
            });

            fabScreenshot.setOnClickListener(v -> {
                actionMenu.close(false);
                actionMenu.setVisibility(View.INVISIBLE);
                hintText.setVisibility(View.INVISIBLE);
                webView.invalidate();

                Bitmap cachedBitmap = captureView(rootView);
                uploadScreenshot(progressIndicator.getIndexTask(), cachedBitmap);
                actionMenu.setVisibility(View.VISIBLE);
            });

            fabGallery.setOnClickListener(v -> {
                actionMenu.close(true);
                pickImage();
            });

            fabLink.setOnClickListener(v -> {
                actionMenu.close(true);
                showLinkDialog();
            });

            fabSkip.setVisibility(View.GONE);
            fabSkip.setOnClickListener(v -> actionMenu.close(true));
        } else {
            actionMenu.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }
    }

    private void setWebAndLoadingVisible(boolean webVisible, boolean loadingVisible) {
        if (webVisible) webView.setVisibility(View.VISIBLE);
        else webView.setVisibility(View.GONE);
        if (loadingVisible) loadingLayout.setVisibility(View.VISIBLE);
        else loadingLayout.setVisibility(View.GONE);
    }

    private void postMultipart(final MultipartBody requestBody) {
        if (surfResponse == null) return;
        new Thread(() -> {
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                requestBuilder.url(AppConfig.baseUrl + "/ajax/ajax_screenshots_upload.php");
                requestBuilder.post(requestBody);
                Request request = requestBuilder.build();
                okhttp3.Response response = new OkHttpClient().newCall(request).execute();

                boolean uploaded = false;
                if (response != null && response.isSuccessful()) {
                    String responseBody = response.body().string();
                    String descr = getJsonString("descr", responseBody);
                    Log.d(TAG, responseBody);
                    if (descr.equals("OK")) uploaded = true;
                } else {
                    Log.d(TAG, "response unsecessful");
                }
                runOnUiThread(new SurfStateRunnable(this, uploaded));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void showClickInfo(Click click) {
        if (click.getText() != null)
            new Handler(Looper.getMainLooper()).post(() -> {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(Html.fromHtml(click.getText()));
            });
    }

    private void showTutorial(boolean showAlways) {
        if (!PrefsUtil.getBoolean(this, "INSTRUCTION_SERF") || showAlways) {
            FancyShowCaseQueue sequence = new FancyShowCaseQueue();
            sequence.setCompleteListener(() ->
                    PrefsUtil.putBoolean(this, "INSTRUCTION_SERF", true));

            sequence.add(createShowcase(sequence, reloadLayout, R.layout.sequence_overlay_view, R.string.description_new_task));
            sequence.add(createShowcase(sequence, blockLayout, R.layout.sequence_overlay_view, R.string.description_block));
            sequence.add(createShowcase(sequence, screenshotLayout, R.layout.sequence_overlay_view, R.string.description_screenshot));
            sequence.add(createShowcase(sequence, menuLayout, R.layout.sequence_overlay_view, R.string.description_main_menu));
            sequence.add(createShowcase(sequence, reloadButton, R.layout.sequence_overlay_view, R.string.description_reload));
            sequence.add(createShowcase(sequence, openButton, R.layout.sequence_overlay_view, R.string.description_open_browser));
            sequence.add(createShowcase(sequence, moreButton, R.layout.sequence_overlay_view, R.string.description_more_menu));

            sequence.show();
        }
    }

    private String getJsonString(String key, String json) {
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        return jsonObject.get(key).getAsString();
    }

    private String getQueryParam(String url, String name) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(name);
    }

    private void startCountdown(int time) {
        Timer timer = new Timer();
        countdownTimerTask = new CountdownTimerTask(time);
        timer.schedule(countdownTimerTask, 0L, 1000L);
    }

    private void startSurfTimer(int countSeconds) {
        Handler updateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int msgEvent = msg.what;

                if (msgEvent == CountdownTask.CountdownEvent.increment.ordinal()) {
                    int timerSeconds = msg.getData().getInt("countSec");
                    String time = timeFormat.format(new Date(timerSeconds * 1000));
                    timerText.setText(time);
                    timerLayout.setVisibility(View.GONE);
                } else if (msgEvent == CountdownTask.CountdownEvent.finished.ordinal()) {
                    timerText.setText("0:00");
                    timerLayout.setVisibility(View.VISIBLE);

                    finishedText.setText(R.string.instance_finished);
                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(500);
                    animation.setStartOffset(20);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);
                    finishedText.startAnimation(animation);
                }
            }

        };
        if (!AppCore.isWorkerRunning())
            AppCore.startWorker(countSeconds, updateHandler);
        else
            AppCore.attachHandler(updateHandler);
    }

    private void startTaskTimer(int countSeconds) {
        stopCountdown();

        Handler updateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int msgEvent = msg.what;

                if (msgEvent == CountdownTask.CountdownEvent.increment.ordinal()) {
                    int countdownSeconds = msg.getData().getInt("countSec");
                    setCountText(countdownSeconds);
                } else if (msgEvent == CountdownTask.CountdownEvent.finished.ordinal()) {
                    setProgressLayoutVisibility(View.GONE);
                    onSurfFinished();
                }
            }

        };
        countdownTask   = new CountdownTask(updateHandler, countSeconds, false);
        countdownThread = new Thread(countdownTask);
        countdownThread.start();
        setProgressLayoutVisibility(View.VISIBLE);
        setMessageVisibility(View.GONE);
    }

    private List<Cookie> getSavedCookies(String domain) {
        SharedPreferences prefs = getSharedPreferences("file_cookies", Context.MODE_PRIVATE);
        String json = prefs.getString(domain, "[]");
        Type type = new TypeToken<List<Cookie>>() {}.getType();
        return new Gson().fromJson(json, type);
    }

    private void confirmRecaptcha(String token) {
        final String redirectUrl = webView.getUrl();
        new Thread(() -> ServerApi.confirmRecaptcha(surfResponse, token, sessionKey, redirectUrl)).start();
    }

    private void showMenu(View anchorView) {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.menu_stat));
        items.add(getString(R.string.menu_payout));
        items.add(getString(R.string.menu_share));
        items.add(getString(R.string.menu_referal));
        items.add(getString(R.string.menu_cabinet));
        items.add(getString(R.string.menu_sites));
        items.add(getString(R.string.menu_partner));

        String[] itemArray = items.toArray(new String[items.size()]);

        MaterialAlertDialogBuilder alertBuilder =
                new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        alertBuilder.setItems(itemArray, ((DialogInterface dialog, int item) -> {
            if (item == 0)
                openBrowser(AppConfig.baseUrl + "/account_data.php");
            else if (item == 1)
                openBrowser(AppConfig.baseUrl + "/cgi-bin/money_out.cgi");
            else if (item == 2) {
                String appLink = "https://play.google.com/store/apps/details?id="
                        + getApplicationContext().getPackageName()
                        + "&referrer=" + AppCore.getStorage().getLogin();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, appLink);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } else if (item == 3)
                openBrowser(AppConfig.baseUrl + "/referals.php");
            else if (item == 4)
                openBrowser(AppConfig.baseUrl + "/main.php");
            else if (item == 5)
                openBrowser(AppConfig.baseUrl + "/sites.php");
            else if (item == 6)
                openBrowser(AppConfig.baseUrl + "/partnerskaya-programma.php");

            dialog.dismiss();
        }));

        alertBuilder.create().show();
    }

    private void handlePageStarted(String url) {
        if (surfResponse != null && surfResponse.getSurf() != null) {
            if (surfResponse.getSurf().isStarted()) {
                progressIndicator.completeAll();
                return;
            }

            surfResponse.setLastClickText(url);

            Date date = Calendar.getInstance().getTime();
            String strTime = logTimeFormat.format(date);
            AppLogger.writeLine(AppCore.getAppContext(), "[" + strTime + "] pageStarted, url: " + url);

            String targetUrl = surfResponse.getSurf().getQuery();

            if (!isTimerRunning() && (surfResponse.getSurf().getClickIndex() == -1
                    || surfResponse.getSurf().getCurrentClick().isDone()
                    || ServerApi.containsUrl(visitedUrls, surfResponse.getSurf().getCurrentClick().getUrl())
                    || surfResponse.getSurf().getCurrentClick().getUrlForbidden() != null
                    && ServerApi.isForbidden(url, surfResponse.getSurf().getCurrentClick().getUrlForbidden())
                    || targetUrl == null
                    && ServerApi.urlMatches(url, surfResponse.getSurf().getCurrentClick().getUrl())
                    || targetUrl != null
                    && ServerApi.urlMatches(url, surfResponse.getSurf().getCurrentClick().getUrl())
                    && !ServerApi.isSameHost(url, surfResponse.getSurf().getUrl()))) {
                if (surfResponse.getSurf().getClickIndex() != -1) {
                    progressIndicator.markCurrent(true);
                }

                Click click = surfResponse.getSurf().getCurrentClick();
                if (click != null) {
                    click.markDone();
                    startTaskTimer(click.getTimerSeconds());
                    if (surfResponse.getSurf().getClickIndex() + 1 < surfResponse.getSurf().getClicks().size())
                        showTaskProgress(surfResponse.getSurf().getClicks().size(), surfResponse.getSurf().getClickIndex() + 1);
                } else {
                    setProgressLayoutVisibility(View.VISIBLE);
                    setMessageVisibility(View.GONE);

                    if (surfResponse.getSurf().getClicks() != null && surfResponse.getSurf().getClicks().size() > 0
                            || surfResponse.getSurf().getScreenshots() != null) {
                        int timerSeconds = Integer.valueOf(surfResponse.getSurf().getTimer());
                        startTaskTimer(timerSeconds);
                    } else {
                        int timerSeconds = Integer.valueOf(surfResponse.getSurf().getTimer());
                        startCountdown(timerSeconds);
                    }
                }
            } else if (surfResponse.getSurf().getClickIndex() != -1) {
                if (!isTimerRunning()) {
                    if (targetUrl == null || (targetUrl != null && !ServerApi.isSameHost(url, surfResponse.getSurf().getUrl())))
                        progressIndicator.markCurrent(false);
                }
            }

            scrollRequired = surfResponse.getSurf().getCurrentClick() != null
                    && surfResponse.getSurf().getCurrentClick().getScroll() != 0;
            if (scrollRequired)
                totalSteps = surfResponse.getSurf().getCurrentClick().getScroll();
            else if (surfResponse.getSurf().getScroll() != 0) {
                scrollRequired = true;
                totalSteps = surfResponse.getSurf().getScroll();
            }
            percentText.setVisibility(scrollRequired ? View.VISIBLE : View.GONE);
            percentText.setText("0%");
            scrolled = 0;
        }
        pageLoading = false;
    }

    private void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(AppCore.getAppContext());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    // ── BaseWebViewFragment / WebSurfingViewClient callbacks ─────────────────

    @Override
    public void onTap(int x, int y) {
        onCaptchaClick(x, y);
    }

    @Override public void onLoadError(String url) {}

    protected void loadSurf(String url, String userAgent, String referer) {
        if (ServerApi.isSameHost(url, "launcher.taskhost.example")) {
            showMessageOnly();
            return;
        }
        showWebView();
        webViewClient.addHeader("X-Requested-With", "");
        if (userAgent != null) {
            webViewClient.addHeader("User-Agent", userAgent);
            webView.getSettings().setUserAgentString(userAgent);
        }
        if (referer != null) {
            webViewClient.addHeader("Referer", referer);
        }
        webView.loadUrl(url, webViewClient.getExtraHeaders());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showCaptcha(String previewUrl, String imageUrl, BaseWebViewFragment.TapListener listener) {
        try {
            vibrate();
            playSound();
            messageText.setVisibility(View.GONE);
            captchaLayout.setVisibility(View.VISIBLE);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
            captchaImage.setAdjustViewBounds(true);
            captchaPreview.setAdjustViewBounds(true);
            captchaPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            picasso.load(imageUrl).into(captchaImage);
            picasso.load(previewUrl).into(captchaPreview);
            captchaImage.setOnTouchListener((view, event) -> {
                try {
                    // координаты касания пересчитываются к ширине изображения 150
                    double scale = 150.0 / captchaImage.getWidth();
                    int x = (int) (event.getX() * scale);
                    int y = (int) (event.getY() * scale);
                    listener.onTap(x, y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleSurfResult(SurfResponse response) {
        searchMatched = false;
        visitedUrls.clear();
        searchQueries.clear();
        clickedUrls.clear();
        surfResponse = response;
        if (surfResponse != null && surfResponse.getClearCookies() != null
                && surfResponse.getClearCookies().equals("1"))
            clearCookies();
        if (surfResponse != null && surfResponse.getClearTemporaryFiles() != null
                && surfResponse.getClearTemporaryFiles().equals("1")) {
            webView.clearCache(true);
            webView.clearHistory();
            Log.d("Cache", "clear");
        }
        setWebAndLoadingVisible(true, false);
        if (surfResponse.getAccount() != null)
            AppCore.setBalance(surfResponse.getAccount().getTitle());
        openSiteButton.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        setProgressTextVisibility(View.GONE);
        setMessageVisibility(View.GONE);
        webView.loadUrl("about:blank", webViewClient.getExtraHeaders());
        if (surfResponse.getAccount() != null) {
            showHeader(surfResponse.getAccount().getTitle(), surfResponse.getAccount().getSubtitle());
            AppCore.setBalance(surfResponse.getAccount().getTitle());
        }
        boolean pinned = surfResponse.getNoticePinned() != null ? surfResponse.getNoticePinned() : false;
        showNotice(surfResponse.getNotice(), pinned);
        setInfoText(surfResponse.getInfo());

        if (surfResponse.getSurf() != null) {
            int maxTasks;
            if (surfResponse.getSurf().getClicks() != null && surfResponse.getSurf().getClicks().size() > 0)
                maxTasks = surfResponse.getSurf().getClicks().size();
            else if (surfResponse.getSurf().getScreenshots() != null)
                maxTasks = surfResponse.getSurf().getScreenshots();
            else
                maxTasks = Integer.valueOf(surfResponse.getSurf().getTimer());
            progressIndicator.setMaxTasks(maxTasks);
        }

        if (surfResponse.getSurf() != null) {
            int timeLimit = surfResponse.getSurf().getTimeout() != null
                    ? Integer.valueOf(surfResponse.getSurf().getTimeout()) : 1800;
            dismissProgress();
            AppCore.stopWorker();
            startSurfTimer(timeLimit);
            stopCountdown();
            loadSurf(surfResponse.getSurf().getUrl(), surfResponse.getSurf().getUserAgent(),
                    surfResponse.getSurf().getReferer());
            flashLoadingBar();
            setControlsVisible(surfResponse.getSurf().getScreenshots() != null);
            if (surfResponse.getSurf().getInstructionsUrl() != null)
                openSiteButton.setVisibility(View.VISIBLE);
            openUrlButton.setVisibility(surfResponse.getSurf().getRunApp() != 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPageLoaded(String url) {
        webView.loadUrl("javascript:(function() { addEventListener(\"click\", function() {HTMLOUT.onClick();});})()",
                webViewClient.getExtraHeaders());
    }

    protected void showNotice(String text, boolean pinned) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (text != null && text.length() > 0) {
                noticeText.setText(Html.fromHtml(text));
                noticeLayout.setVisibility(View.VISIBLE);
                noticeLayout.setBackgroundColor(getResources().getColor(pinned ? R.color.notice_pinned : R.color.notice_default));
                if (!pinned)
                    new Handler().postDelayed(() -> noticeLayout.setVisibility(View.GONE), 5000L);
            } else {
                noticeLayout.setVisibility(View.GONE);
            }
        });
    }

    public void onCaptchaClick(int x, int y) {
        dismissProgressNow();
        captchaLayout.setVisibility(View.GONE);
        new Thread(() -> ServerApi.sendCaptchaClick(
                surfResponse.getSurf().getCaptchaBig().substring(surfResponse.getSurf().getCaptchaBig().indexOf("ch=") + 3),
                x, y, surfResponse.getToken(), surfResponse.getSurf().getWaitingId())).start();
    }

    @Override
    public void notifyPageStarted(String url) {
        injectPermissionsPolyfill(webView);
        pageLoading = true;
        if (navigatingBack) {
            navigatingBack = false;
            return;
        }
        if (reloading) {
            reloading = false;
            return;
        }
        if (restoreOnNextPageStart) {
            restoreOnNextPageStart = false;
            restoreProgress();
            return;
        }
        handlePageStarted(url);
        pageLoading = false;
    }

    protected void showTaskProgress(int total, int index) {
        String text = getString(R.string.progress_task) + " " + (index + 1) + " "
                + getString(R.string.progress_of) + " " + total;
        new Handler(Looper.getMainLooper()).post(() -> {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(text);
        });
    }

    protected void showHeader(String title, String subtitle) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (subtitle != null)
                subtitleText.setText(subtitle);
            if (title != null)
                titleText.setText(title);
        });
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        webView.loadUrl("javascript:(function() {   "
                + "let query = ' ';\n"
                + "  let domain = location.hostname;\n"
                + "  domain = domain.replace('www.', '');\n"
                + "  if (domain == 'google.com' || domain.search(/^google\\.(\\w\\w|com\\.\\w\\w)$/) != -1) {\n"
                + "    query = document.querySelector('input[name=q]').value;\n"
                + "  } else if (domain == 'yandex.com' || domain.search(/^yandex\\.\\w\\w$/) != -1) {\n"
                + "    query = document.querySelector('input[name=text]').value;\n"
                + "  } else if (domain == 'bing.com' || domain.search(/^bing\\.\\w\\w$/) != -1) {\n"
                + "    query = document.querySelector('input[name=q]').value;\n"
                + "  } else if (domain.search(/^mail\\.\\w\\w$/) != -1) {\n"
                + "    query = document.querySelector('input[id=q]').value;\n"
                + "  } else if (domain == 'youtube.com' || domain == 'm.youtube.com') {\n"
                + "    query = document.querySelector('input[name=search]').value;}\n"
                + "if(query == '') query = ' ';\n"
                + "HTMLOUT.getSearchQuery(query);})()", webViewClient.getExtraHeaders());
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Проверяем наличие поисковых систем
        if (searchMatched && ( url.contains("https://yandex.ru/search/touch/")
                            || url.contains("https://www.google.ru/search")
                            || url.contains("https://www.bing.com/search")
                            || url.contains("https://go.mail.ru/msearch")
                            || url.contains("https://m.youtube.com/results"))) {
            ToastHelper.showToast(getString(R.string.search_already_done), "BOTTOM");
            return true;
        }

        Log.d("Click url", url);

        if (url.contains("https://www.google.com/sorry/") ||
                url.contains("https://www.google.ru/sorry/") ||
                url.contains("https://www.google.ua/sorry/") ||
                url.contains("GOOGLE_ABUSE_EXEMPTION")){
            // Возникла проблема со страницей
            return false;
        } else {
            // If scroll required, user can't open links
            if (scrollRequired) {
                ToastHelper.showToast(getString(R.string.description_scroll), "BOTTOM");
                return true;
            }

            //Запрет повторного клика на ссылку с других сайтов
            if (surfResponse != null && surfResponse.getSurf() != null
                    && surfResponse.getSurf().getDisableRepeatClicks() != null
                    && surfResponse.getSurf().getDisableRepeatClicks().equals("1")
                    && surfResponse.getSurf().getCurrentClick() != null
                    && !surfResponse.getSurf().getCurrentClick().getUrl().equals("bing")
                    && !surfResponse.getSurf().getCurrentClick().getUrl().equals("google")
                    && !surfResponse.getSurf().getCurrentClick().getUrl().equals("yandex")
                    && !surfResponse.getSurf().getCurrentClick().getUrl().equals("youtube")
                    && !surfResponse.getSurf().getCurrentClick().getUrl().equals("mail")
                    && !url.contains(surfResponse.getSurf().getCurrentClick().getUrl())
            ) {
                if (clickedUrls.contains(url)) {
                    ToastHelper.showToast(getString(R.string.go_back), "BOTTOM");
                    return true;
                } else {
                    clickedUrls.add(url);
                }
            }

            // Запрет клика на ссылку, которая не соответствует запросу в поисковике
            if (surfResponse != null && surfResponse.getSurf() != null
                    && surfResponse.getSurf().getCurrentClick() != null
                    && surfResponse.getSurf().getCurrentClick().getQuery() != null
            ) {
                boolean URLIsPresent = false;

                for (int i = 0; i < searchQueries.size(); i++) {
                    String taskQuery = surfResponse.getSurf().getCurrentClick().getQuery().toLowerCase().replaceAll("[ :/.,\"']", "");
                    String userQuery = searchQueries.get(i).toLowerCase().replaceAll("[ :/.,\"']", "");

                    if (userQuery.contains(taskQuery)) {
                        searchMatched = true;
                        URLIsPresent = true;
                    }
                }
                if (URLIsPresent == false) {
                    Log.e("Проверка запроса","Вы неправильно ввели запрос в поисковике");
                    ToastHelper.showToast(getString(R.string.entering_correct_search_query), "BOTTOM");
                    return true;
                }
            }

            visitedUrls.add(url);
            if (surfResponse.getSurf() != null) {
                surfResponse.getSurf().getCurrentClick();
            }

            if (surfResponse.getSurf() != null && surfResponse.getSurf().getCurrentClick() != null
                    && surfResponse.getSurf().getCurrentClick().getTarget().equals("1")) {
                // Open site in dialog window
                showTimerDialog();
                timerDialog.show();

                dialogCloseButton.setVisibility(View.GONE);
                dialogTimerLayout.setVisibility(View.VISIBLE);
                dialogCountText.setText(String.valueOf(surfResponse.getSurf().getCurrentClick().getTimerSeconds()));

                String customUserAgent = webView.getSettings().getUserAgentString();
                timerWebView.getSettings().setUserAgentString(customUserAgent);
                timerWebView.loadUrl(url, webViewClient.getExtraHeaders());
                Timer timer = new Timer();
                timer.schedule(new app.selrira.utils.CountdownTask(this, dialogCloseButton, dialogCountText, dialogTimerLayout,
                        surfResponse.getSurf().getCurrentClick().getTimerSeconds()), 0, 1000);
                handlePageStarted(url);
                return true;
            }
            return false;
        }
    }

    @Override
    public String getPackageName() {
        return "";
    }

    public void pickImage() {
        if (pageLoading) return;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1001);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
            }
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1001);
        }
    }

    public void setStatusVisibility(int visibility) {
        statusText.setVisibility(visibility);
    }

    protected void setProgressLayoutVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(() ->
                progressLayout.setVisibility(visibility));
    }

    public boolean isTimerRunning() {
        boolean taskTimerRunning = countdownTimerTask != null
                && countdownTimerTask.isRunning();
        boolean threadTimerRunning = countdownThread != null
                && countdownThread.getState() != Thread.State.TERMINATED;
        return taskTimerRunning || threadTimerRunning;
    }

    protected void setProgressTextVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(() ->
                progressText.setVisibility(visibility));
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void setMessageVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(() ->
                messageText.setVisibility(visibility));
    }

    public void handleUrlChange(String url) {
        if (scrollRequired) {
            ToastHelper.showToast(getString(R.string.description_scroll), "BOTTOM");
            return;
        }

        if (surfResponse != null && surfResponse.getSurf() != null
                && surfResponse.getSurf().getRunApp() == 1) return;

        if (surfResponse != null && surfResponse.getSurf() != null
                && surfResponse.getSurf().getCurrentClick() != null
                && surfResponse.getSurf().getCurrentClick().getQuery() != null) {
            boolean URLIsPresent = false;

            for (int i = 0; i < searchQueries.size(); i++) {
                String taskQuery = surfResponse.getSurf().getCurrentClick().getQuery().toLowerCase().replaceAll("[[ :/.,\"']]", "");
                String userQuery = searchQueries.get(i).toLowerCase().replaceAll("[[ :/.,\"']]", "");

                if (userQuery.contains(taskQuery)) {
                    searchMatched = true;
                    URLIsPresent = true;
                }
            }
            if (URLIsPresent == false) return;
        }

        visitedUrls.add(url);

        if (surfResponse != null && surfResponse.getSurf() != null) {
            if (surfResponse.getSurf().isStarted()) {
                progressIndicator.completeAll();
                return;
            }

            surfResponse.setLastClickText(url);
            if (!isTimerRunning() && (surfResponse.getSurf().getClickIndex() == -1
                    || surfResponse.getSurf().getCurrentClick().isDone()
                    || ServerApi.containsUrl(visitedUrls, surfResponse.getSurf().getCurrentClick().getUrl())
                    || surfResponse.getSurf().getCurrentClick().getUrlForbidden() != null && ServerApi.isForbidden(url, surfResponse.getSurf().getCurrentClick().getUrlForbidden())
                    || (surfResponse.getSurf().getQuery() == null
                    && ServerApi.urlMatches(url, surfResponse.getSurf().getCurrentClick().getUrl()))
                    || (surfResponse.getSurf().getQuery() != null
                    && ServerApi.urlMatches(url, surfResponse.getSurf().getCurrentClick().getUrl())
                    && !ServerApi.isSameHost(url, surfResponse.getSurf().getUrl())))) {
                if (surfResponse.getSurf().getClickIndex() != -1) {
                    progressIndicator.markCurrent(true);
                }

                Click click = surfResponse.getSurf().getCurrentClick();
                if (click != null) {
                    click.markDone();
                    startTaskTimer(click.getTimerSeconds());
                    if (surfResponse.getSurf().getClickIndex() + 1 < surfResponse.getSurf().getClicks().size())
                        showTaskProgress(surfResponse.getSurf().getClicks().size(), surfResponse.getSurf().getClickIndex() + 1);
                } else {
                    setProgressLayoutVisibility(View.VISIBLE);
                    setMessageVisibility(View.GONE);

                    if (surfResponse.getSurf().getClicks() != null && surfResponse.getSurf().getClicks().size() > 0
                            || surfResponse.getSurf().getScreenshots() != null) {
                        int time = Integer.valueOf(surfResponse.getSurf().getTimer());
                        startTaskTimer(time);
                    } else {
                        int time = Integer.valueOf(surfResponse.getSurf().getTimer());
                        startCountdown(time);
                    }
                }
            } else if (surfResponse.getSurf().getClickIndex() != -1) {
                if (!isTimerRunning()) {
                    if (surfResponse.getSurf().getQuery() == null ||
                            (surfResponse.getSurf().getQuery() != null &&
                                    !ServerApi.isSameHost(url, surfResponse.getSurf().getUrl())))
                        progressIndicator.markCurrent(false);
                }
            }
            scrollRequired = surfResponse.getSurf().getCurrentClick() != null
                    && surfResponse.getSurf().getCurrentClick().getScroll() != 0;
            if (scrollRequired) totalSteps = surfResponse.getSurf().getCurrentClick().getScroll();
            else if (surfResponse.getSurf().getScroll() != 0) {
                scrollRequired = true;
                totalSteps = surfResponse.getSurf().getScroll();
            }
            percentText.setVisibility(scrollRequired ? View.VISIBLE : View.GONE);
            percentText.setText("0%");
            scrolled = 0;
        }
    }

    protected void setCountText(int count) {
        new Handler(Looper.getMainLooper()).post(() ->
                countText.setText(String.valueOf(count)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0) return;
        if (requestCode == 1001) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 50, stream);
                    uploadScreenshot(progressIndicator.getIndexTask(), bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1002) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            uploadScreenshot(progressIndicator.getIndexTask(), bitmap);
        }
    }

    @Override
    public void onBackPressed() {
        webView.loadUrl("about:blank", webViewClient.getExtraHeaders());
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_surfing);
        ButterKnife.bind(this);
        initViews();

        visitedUrls   = new ArrayList<>();
        searchQueries = Collections.synchronizedList(new ArrayList<>());
        clickedUrls = new ArrayList<>();

        picasso = new Picasso.Builder(AppCore.getAppContext())
                .downloader(new OkHttpImageDownloader(AppCore.getAppContext()))
                .build();

        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        if (PrefsUtil.getBoolean(this, "SOUND"))
            soundId = soundPool.load(getApplicationContext(), R.raw.ping, 1);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.status_load_ip));

        if (savedInstanceState != null)
            surfResponse = savedInstanceState.getParcelable("extra_task_surfing");

        initWebView();
        loadSurfData();
        showTutorial(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (pendingGeoCallback != null)
                pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        } else if (requestCode == 1003) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pickImage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        AppCore.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("extra_task_surfing", surfResponse);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void blockSite() {
        if (surfResponse != null) {
            controlsLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);

            new Thread(() -> {
                try {
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    builder.addFormDataPart("action", "block");
                    builder.addFormDataPart("page_id", surfResponse.getSurf().getPageId());
                    MultipartBody requestBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                    requestBuilder.url(AppConfig.baseUrl + "/surf_ajax.php");
                    requestBuilder.post(requestBody);
                    Request request = requestBuilder.build();
                    okhttp3.Response response = new OkHttpClient().newCall(request).execute();

                    if (response != null && response.isSuccessful()) {
                        String responseBody = response.body().string();
                        showToastOnUiThread(getString(R.string.button_block_success));
                        ServerApi.requestUrl(AppConfig.baseUrl + "/surf.php?");
                        Log.d(TAG, responseBody);
                    } else {
                        Log.d(TAG, "response unsuccessful");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    protected void setInfoText(String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (text != null && text.length() > 0) {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(text);
                captionText.setText(R.string.tasks_total);
            } else {
                infoText.setVisibility(View.GONE);
            }
        });
    }

    public void loadSurfData() {
        // clean data
        searchMatched = false;
        visitedUrls.clear();
        searchQueries.clear();
        clickedUrls.clear();

        controlsLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        showToastOnUiThread(getString(R.string.status_load_ip));
        dismissProgressNow();

        new Thread(() -> {
            if (surfResponse != null && surfResponse.getSurf() != null
                    && surfResponse.getSurf().getPageId() != null)
                ServerApi.loadSurfPage(surfResponse.getSurf().getPageId(), sessionKey);
            else
                ServerApi.loadNextSurf(sessionKey);
        }).start();
    }

    public void verifyRecaptcha(String siteKey) {
        SafetyNet.getClient(this).verifyWithRecaptcha(siteKey)
                .addOnSuccessListener(this,
                        response -> {
                            if (!response.getTokenResult().isEmpty()) {
                                actionButton.setVisibility(View.GONE);
                                confirmRecaptcha(response.getTokenResult());
                            }
                        })
                .addOnFailureListener(this, e -> {
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        Log.d(TAG, "Error message: " + CommonStatusCodes
                                .getStatusCodeString(apiException.getStatusCode()));
                    } else {
                        Log.d(TAG, "Unknown type of error: " + e.getMessage());
                    }
                });
    }

    public void takeScreenshot() {
        webView.invalidate();
        showScreenshotDialog(captureView(rootView));
    }

    public void showToastOnUiThread(String text) {
        runOnUiThread(() -> showToast(text));
    }

    public void playSound() {
        if (PrefsUtil.getBoolean(this, "SOUND"))
            soundPool.play(soundId, 1, 1, 1, 0, 1.0f);
    }

    protected void openBrowser(String url) {
        Intent intent = new Intent(getApplicationContext(), AppBrowserActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_show_burger", true);
        startActivity(intent);
        finish();
    }

    void reloadPage() {
        webView.reload();
        reloading = true;
    }

    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public void showRetryButton() {
        actionButton.setVisibility(View.VISIBLE);
        openSiteButton.setVisibility(View.GONE);
    }

    protected void flashLoadingBar() {
        runOnUiThread(() -> {
            try {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            loadingBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 10000L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public void showMoreMenu() {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.menu_search));
        items.add(getString(R.string.menu_report));
        items.add(getString(R.string.menu_back));
        items.add(getString(R.string.menu_instruction));

        String[] itemArray = items.toArray(new String[items.size()]);

        MaterialAlertDialogBuilder alertBuilder =
                new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);

        alertBuilder.setItems(itemArray, (DialogInterface dialog, int which) -> {

            if (which == 0)
                showSearch();
            else if (which == 1)
                reportMessage();
            else if (which == 2)
                goBack();
            else if (which == 3)
                showTutorial(true);
            dialog.dismiss();
        });
        alertBuilder.create().show();
    }

    public void vibrate() {
        if (PrefsUtil.getBoolean(this, "VIBRATION")) {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(300L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
