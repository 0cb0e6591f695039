/*
 * Runs one social surf task at a time in a WebView, with a countdown, a progress indicator and a
 * toolbar of actions around it. loadNext asks ServerApi for a task, or to skip the current one,
 * and handleSurfResult applies a result: it shows the server message, hint and indicator, restarts
 * the AppCore countdown worker and loads the task URL with the task's user agent and referer.
 * WebSurfSocialViewClient calls back into shouldLoad, onSslError and onPageLoaded, and toolbar
 * taps run skip, block, report, reload and menu actions after a short animation. The shared state
 * is surfResult, which is saved across recreation and read by every request that needs the page
 * id.
 */
package v2.app.selrira.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;
import v2.app.selrira.R;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mikepenz.iconics.view.IconicsImageView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.model.Response;
import app.selrira.utils.model.SurfResponse;
import app.selrira.utils.network.CountdownTask;
import app.selrira.utils.network.ServerApi;
import app.selrira.webview.MessageRouter;
import app.selrira.webview.WebSurfSocialViewClient;
import v2.app.selrira.ui.view.LineIndicatorView;
import v2.app.selrira.ui.view.NestedWebView;
import v2.app.selrira.utils.shared.BaseWebViewFragment;

/**
 * Serves as the callback target for WebSurfSocialViewClient and for BaseWebViewFragment taps, so
 * page events reach this activity directly.
 */
public class WebSurfSocialActivity extends BaseSurfActivity implements WebSurfSocialViewClient.SocialCallback, BaseWebViewFragment.TapListener {

    private static final String TAG = WebSurfSocialActivity.class.getSimpleName();
    /**
     * Static and shared by every instance, and used only inside the countdown handler. Formatting
     * a count of seconds as a Date needs the UTC zone: in a zone with a half-hour offset such as
     * UTC+5:30, 125 seconds would otherwise render as 32:05 instead of 02:05.
     */
    private static final SimpleDateFormat TIMER_FORMAT = new SimpleDateFormat("mm:ss");
    static { TIMER_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * Holds the current task; null until the first result arrives or until it is restored from
     * saved state. openInBrowser, sendReport, uploadScreenshot, blockPage, requestBalance and
     * loadNext all read it.
     */
    private SurfResponse surfResult;
    private NestedWebView webView;
    private WebSurfSocialViewClient viewClient;
    private ProgressDialog progressDialog;
    private TextView timerView;
    /**
     * Bound to the main looper because initViews runs in onCreate; it delays every toolbar action
     * by 200 ms so the press animation can play first.
     */
    private Handler uiHandler;
    private SoundPool soundPool;
    private TextView addressView;
    private TextView titleView;
    private LinearLayout menuButton;
    private LinearLayout screenshotButton;
    private LinearLayout blockButton;
    private LinearLayout nextButton;
    private TextView messageView;
    private LinearLayout messageContainer;
    private IconicsImageView reloadButton;
    private TextView headerView;
    private TextView labelView;
    private TextView urlView;
    private IconicsImageView moreButton;
    private LineIndicatorView indicatorView;
    private TextView hintView;
    private TextView errorView;
    /**
     * Together with sslAcceptedHost, this remembers the one host for which the user chose to
     * continue past a certificate error; only the latest accepted host is kept.
     */
    private boolean sslAccepted;
    private String sslAcceptedHost;
    private ImageView openButton;
    private CircleProgressBar progressBar;
    private TextView counterView;
    private LinearLayout searchBar;
    private TextView findCountView;
    private EditText searchInput;
    /**
     * The view that takeScreenshot renders into the bitmap shown in the report dialog.
     */
    private View screenshotTarget;

    /**
     * Needs progressBar and findCountView from initViews, because the chrome client and the find
     * listener use them, so onCreate calls initViews first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        webView = findViewById(R.id.webView);
        webView.setVisibility(View.VISIBLE);
        webView.setSoundEffectsEnabled(false);

        // JavaScript must be on for injectPermissionsPolyfill, whose javascript: URL would
        // otherwise do nothing.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setAllowContentAccess(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Pages loaded from file URLs get no access to other file or cross-origin content, while
        // content-provider access stays enabled above.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Every task page is fetched from the network rather than from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The client keeps the extra headers that loadUrl and handleSurfResult pass into each
        // webView.loadUrl call, and it reports back through the SocialCallback methods.
        viewClient = new WebSurfSocialViewClient(this, webView, this);
        webView.setWebViewClient(viewClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Uses the bundled poster drawable only when the platform supplies none.
                if (super.getDefaultVideoPoster() == null) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.video_poster);
                } else {
                    return super.getDefaultVideoPoster();
                }
            }

            // Grants only the protected-media resource, whatever the page actually asked for.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            // Values 0 to 99 update the circular bar, and 100 (or anything out of range) hides it.
            // loadNext, blockPage and hideProgressLater make the bar visible again.
            @Override
            public void onProgressChanged(WebView view, final int progress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progress >= 0 && progress < 100) {
                        progressBar.setProgress(progress);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                super.onProgressChanged(view, progress);
            }
        });

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // activeIndex is zero-based and only meaningful when matches exist: active 0 of 3 shows "1
        // / 3", while no matches shows "0 / 0".
        webView.setFindListener((activeIndex, matchCount, isDone) -> {
            int current = matchCount > 0 ? activeIndex + 1 : activeIndex;
            findCountView.setText(String.format("%d / %d", current, matchCount));
        });
    }

    /**
     * Hands the task URL to an external app through ACTION_VIEW; does nothing when there is no
     * task yet.
     */
    private void openInBrowser() {
        if (surfResult != null && surfResult.getSurf() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(surfResult.getSurf().getUrl())));
        }
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Searches forward from the current match, then hides the keyboard so the highlighted result
     * is visible.
     */
    private void findNext() {
        searchInput.clearFocus();
        webView.findNext(true);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    // Defines a navigator.permissions stub for pages that query it, except for iOS user agents
    private void injectPermissionsPolyfill() {
        // Reads the user agent currently set on the WebView, so a task agent applied by loadUrl
        // decides whether the stub is injected.
        if (!webView.getSettings().getUserAgentString().contains("iPad") && !webView.getSettings().getUserAgentString().contains("iPhone")) {
            // The stub resolves every query immediately with a fixed state: 'granted' for the
            // names listed so, 'prompt' for the rest, and 'prompt' when query is called without an
            // argument. It changes nothing if the page already has navigator.permissions.
            String script = "javascript:" + "if(typeof navigator.permissions === 'undefined'){ \n" +

                    " function Permissions() { \n" +
                    "  this.query = function(object){\n" +
                    "   return new Promise(function(resolve, reject) {\n" +
                    "    function PermissionStatus() { \n" +
                    "\n" +
                    "     if(typeof object !== 'undefined'){\n" +
                    "      switch (object.name) {\n" +

                    "       case 'geolocation':\n" +
                    "        this.state = 'prompt';  \n" +
                    "        break;\n" +
                    "       case 'notifications':\n" +
                    "        this.state = 'prompt';  \n" +
                    "        break;\n" +
                    "       case 'midi':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       case 'camera':\n" +
                    "        this.state = 'prompt';  \n" +
                    "        break;\n" +
                    "       case 'microphone':\n" +
                    "        this.state = 'prompt';  \n" +
                    "        break;\n" +
                    "       case 'background-sync':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       case 'persistent-storage':\n" +
                    "        this.state = 'prompt';  \n" +
                    "        break;\n" +
                    "       case 'accelerometer':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       case 'gyroscope':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       case 'magnetometer':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       case 'clipboard-read':\n" +
                    "        this.state = 'prompt';  \n" +
                    "        break;\n" +
                    "       case 'clipboard-write':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       case 'payment-handler':\n" +
                    "        this.state = 'granted';  \n" +
                    "        break;\n" +
                    "       default:\n" +
                    "        this.state = 'prompt';  \n" +
                    "      }          \n" +
                    "     } else {\n" +
                    "      this.state = 'prompt';  \n" +
                    "     }\n" +
                    "     this.onchange = null; \n" +
                    "    }\n" +
                    "    resolve(new PermissionStatus());   \n" +
                    "   });   \n" +
                    "  }  \n" +
                    " } \n" +
                    " navigator.permissions = new Permissions();    \n" +
                    "}";
            webView.loadUrl(script, viewClient.getExtraHeaders());
        }
    }

    private void checkProgressDialog() {
        if (!isFinishing() && progressDialog != null) {
            if (progressDialog.isShowing()) {
            }
        }
    }

    @Override
    public void onTap(int x, int y) {
    }

    /**
     * Proceeds silently only when the failing URL's host equals the last host the user accepted. A
     * null host, or any other host, always brings up the dialog.
     */
    @Override
    public void onSslError(WebView webView, final SslErrorHandler handler, SslError error) {
        // The host comes from the URL reported with the error; without a URL it stays null and the
        // remembered host can never match.
        final String host = error.getUrl() != null ? Uri.parse(error.getUrl()).getHost() : null;
        if (sslAccepted && host != null && host.equals(sslAcceptedHost)) {
            handler.proceed();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            String message = "SSL Certificate error.";
            // Codes not listed here keep the generic text, and each message then gets the same
            // question appended.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            dialogBuilder.setTitle("SSL Certificate Error");
            dialogBuilder.setMessage(message);
            // Continuing replaces the remembered host, so accepting host B afterwards makes host A
            // ask again.
            dialogBuilder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslAccepted = true;
                    sslAcceptedHost = host;
                    handler.proceed();
                }
            });
            // Cancelling aborts the load that raised the error; nothing is remembered.
            dialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    @Override
    public void onLoadError(String description) {
    }

    /**
     * Adds the task headers to the client's header map before loading. The user agent is set both
     * as a request header and on the WebView settings, so the page's later requests and scripts
     * see the same value. The empty X-Requested-With entry is sent with every load made through
     * these headers.
     */
    protected void loadUrl(String url, String userAgent, String referer) {
        viewClient.addHeader("X-Requested-With", "");
        // A null agent or referer adds nothing for that field.
        if (userAgent != null) {
            viewClient.addHeader("User-Agent", userAgent);
            webView.getSettings().setUserAgentString(userAgent);
        }
        if (referer != null) {
            viewClient.addHeader("Referer", referer);
        }
        webView.loadUrl(url, viewClient.getExtraHeaders());
    }

    /**
     * Applies a task result in order: balance and titles, message, next address, hint and
     * indicator, then the timer and the page load. The blank load first clears the previous task
     * page before the new one starts.
     */
    @Override
    public void handleSurfResult(SurfResponse result) {
        if (result.getAccount() != null)
            AppCore.setBalance(result.getAccount().getTitle());
        setHeaderVisibility(View.GONE);
        this.surfResult = result;
        setHintVisibility(View.GONE);
        webView.loadUrl("about:blank", viewClient.getExtraHeaders());
        if (result.getAccount() != null) {
            setTitles(result.getAccount().getUrl(), result.getAccount().getTitle());
            AppCore.setBalance(result.getAccount().getTitle());
        }
        // A null error flag counts as success, so the message is shown green and hides itself
        // after five seconds.
        boolean isError = result.getError() != null ? result.getError() : false;
        showMessage(result.getLastResult(), isError);
        showUrl(result.getNextResult());
        if (result.getSurf() != null) {
            showHint(result.getSurf().getInstructions());
            // The indicator counts required clicks when the task lists any, otherwise the timer
            // value: three clicks give 3, while no clicks and a timer of "20" give 20. A timer
            // string that is not a number throws NumberFormatException.
            indicatorView.setMaxTasks(surfResult.getSurf().getClicks() != null && surfResult.getSurf().getClicks().size() > 0 ? surfResult.getSurf().getClicks().size()
                    : Integer.valueOf(surfResult.getSurf().getTimer()));
        }
        if (result.getSurf() != null) {
            // The timeout defaults to 30 * 60 = 1800 seconds when the task gives none.
            int timeoutSec = result.getSurf().getTimeout() != null ? Integer.valueOf(result.getSurf().getTimeout()) : 30 * 60;
            dismissProgress();
            // The worker is stopped before startCountdown so that the countdown for this task
            // begins from timeoutSec.
            AppCore.stopWorker();
            startCountdown(timeoutSec);
            loadUrl(result.getSurf().getUrl(), result.getSurf().getUserAgent(), result.getSurf().getReferer());
            // The progress bar is shown again and hidden ten seconds later, independent of actual
            // page progress.
            hideProgressLater();
        }
    }

    /**
     * Every finished page reveals errorView, whose tap calls requestBalance to confirm the task.
     */
    @Override
    public void onPageLoaded(String url) {
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the main thread so it can be called from any thread. An empty or null message hides
     * the banner. An error banner stays up, while a success banner hides after 5000 ms.
     */
    protected void showMessage(final String message, final boolean isError) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (message != null && message.length() > 0) {
                messageView.setText(Html.fromHtml(message));
                messageContainer.setVisibility(View.VISIBLE);
                messageContainer.setBackgroundColor(getResources().getColor(isError ? R.color.redColor : R.color.greenColor));
                if (!isError) {
                    new Handler().postDelayed(() -> messageContainer.setVisibility(View.GONE), 5000);
                }
            } else {
                messageContainer.setVisibility(View.GONE);
            }
        });

    }

    /**
     * A null argument leaves the existing text unchanged rather than clearing it.
     */
    protected void setTitles(final String url, final String title) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (title != null) {
                titleView.setText(title);
            }
            if (url != null) {
                addressView.setText(url);
            }
        });
    }

    /**
     * Runs on every navigation the client checks: it re-injects the permissions stub and never
     * blocks a URL.
     */
    @Override
    public boolean shouldLoad(String url) {
        injectPermissionsPolyfill();
        return true;
    }

    /**
     * Touches the view directly, so callers must already be on the main thread.
     */
    public void setStatusVisibility(int counterVisibility) {
        this.counterView.setVisibility(counterVisibility);
    }

    protected void setHeaderVisibility(final int visibility) {
        new Handler(Looper.getMainLooper()).post(() -> headerView.setVisibility(visibility));
    }

    protected void setHintVisibility(final int visibility) {
        new Handler(Looper.getMainLooper()).post(() -> hintView.setVisibility(visibility));
    }

    @Override
    public String getPackageName() {
        return "";
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. A view not yet laid out has
     * zero width or height, and Bitmap.createBitmap throws for that.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A non-empty address shows the URL with its label, and an empty or null one hides it.
     */
    protected void showUrl(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (url != null && url.length() > 0) {
                urlView.setVisibility(View.VISIBLE);
                urlView.setText(url);
                labelView.setText(R.string.label_address);
            } else {
                urlView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wraps showToast so background threads can raise a toast.
     */
    public void showToastOnUi(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    /**
     * Opens the address in AppBrowserActivity with the burger flag set and finishes this activity,
     * so Back does not return to the task.
     */
    protected void openBrowser(String url) {
        Intent intent = new Intent(getApplicationContext(), AppBrowserActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_show_burger", true);
        startActivity(intent);
        finish();
    }

    /**
     * Loads a blank page before leaving so the task page stops playing or running scripts.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.loadUrl("about:blank", viewClient.getExtraHeaders());
        super.onBackPressed();
    }

    /**
     * The order matters: views are bound before the WebView is set up, and surfResult is restored
     * before loadNext so that a recreated activity skips the restored page instead of fetching
     * anew.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surf_social);
        ButterKnife.bind(this);
        initViews();
        // The ping sound is loaded only when the SOUND preference is set; the pool exists either
        // way and is released in onDestroy.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        if (PrefsUtil.getBoolean(this, "SOUND")) {
            soundPool.load(getApplicationContext(), R.raw.ping, 1);
        }
        setupWebView();
        // Returning false leaves every touch to the WebView's own handling.
        webView.setOnTouchListener((v, event) -> false);
        progressDialog = new ProgressDialog(WebSurfSocialActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait));
        if (savedInstanceState != null) {
            surfResult = savedInstanceState.getParcelable("extra_task_surfing");
        }
        loadNext();
        // Shows the guided tour only the first time, because false respects the stored flag.
        showInstructions(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * AppCore tracks the visible activity, so it is cleared on pause and set again on resume.
     */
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

    /**
     * Stores the task under the same key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("extra_task_surfing", surfResult);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Clearing the text resets any earlier search through the TextWatcher, and the keyboard is
     * forced open for the new query.
     */
    private void showSearchBar() {
        searchBar.setVisibility(View.VISIBLE);
        searchInput.setText("");
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Re-sends the last message recorded by MessageRouter with its source URL, then tells the user
     * the task was skipped.
     */
    private void clearMessages() {
        MessageRouter.routeMessage(MessageRouter.lastJson, MessageRouter.lastFromUrl);
        Toast.makeText(this, getString(R.string.toast_social_skipped), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds one tour step focused on a view. Its "next" button cancels the whole queue after the
     * 200 ms animation and sets INSTRUCTION_SERF, so the tour never continues past the first
     * press.
     */
    private FancyShowCaseView buildShowcase(FancyShowCaseQueue queue, View view, int layout, int text) {
        FancyShowCaseView.Builder builder = new FancyShowCaseView.Builder(this);
        builder.focusOn(view);
        builder.focusShape(FocusShape.ROUNDED_RECTANGLE);
        builder.roundRectRadius(0);
        builder.closeOnTouch(true);
        builder.customView(layout, customView -> {
            TextView textView = customView.findViewById(R.id.text);
            textView.setText(text);
            TextView button = customView.findViewById(R.id.next);
            button.setOnClickListener(v -> {
                Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
                v.startAnimation(animation);
                uiHandler.postDelayed(() -> {
                    queue.cancel(true);
                    PrefsUtil.putBoolean(WebSurfSocialActivity.this, "INSTRUCTION_SERF", true);
                }, 200);
            });
        });
        return builder.build();
    }

    /**
     * Shows the screenshot with a reason field and a checkbox. Send passes them with the bitmap to
     * sendReport, and Cancel only dismisses.
     */
    private void showScreenshotDialog(Bitmap screenshot) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_report, null);
        dialogBuilder.setTitle(getString(R.string.dialog_title_screenshot));
        dialogBuilder.setView(dialogView);

        final ImageView screenshotView = dialogView.findViewById(R.id.screenshot);
        screenshotView.setImageBitmap(screenshot);

        dialogBuilder.setPositiveButton(getString(R.string.dialog_positive_send), (dialog, which) -> {
            String reason = null;
            boolean answer = false;
            // If either lookup fails, the report still goes out with a null reason and answer
            // false.
            try {
                answer = ((CheckBox) dialogView.findViewById(R.id.answer)).isChecked();
                reason = ((EditText) dialogView.findViewById(R.id.reason)).getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendReport(reason, answer, screenshot);
        });
        dialogBuilder.setNegativeButton(getString(R.string.dialog_negative_cancel), (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Called only after sendReport receives a report id. It compresses the bitmap to WEBP at
     * quality 50 and posts it as reportId.webp with the report and page ids on its own thread. The
     * session cookie authenticates the request, and failures are only logged.
     */
    private void uploadScreenshot(String reportId, Bitmap screenshot) {
        if (surfResult != null) {
            new Thread(() -> {
                try {

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    screenshot.compress(Bitmap.CompressFormat.WEBP, 50, baos);

                    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    bodyBuilder.addFormDataPart("report_id", reportId);
                    bodyBuilder.addFormDataPart("page_id", surfResult.getSurf().getPageId());

                    bodyBuilder.addFormDataPart("screenshot_webp", reportId + ".webp",
                            RequestBody.create(MediaType.parse("image/webp"), baos.toByteArray()));

                    MultipartBody requestBody = bodyBuilder.build();
                    Request.Builder requestBuilder = new Request.Builder();

                    requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                    requestBuilder.url(AppConfig.baseUrl + "/ajax/ajax_screenshots_upload.php");
                    requestBuilder.post(requestBody);

                    Request request = requestBuilder.build();
                    okhttp3.Response response = new OkHttpClient().newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        String responseData = response.body().string();
                        Log.d(TAG, responseData);
                    } else {
                        Log.d(TAG, "response unsecessful");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Captures the WebView URL on the calling thread, because WebView methods must run on the UI
     * thread, then posts the report form on a background thread. A screenshot is uploaded only
     * after a successful response has supplied a report id.
     */
    private void sendReport(String reason, boolean answer, Bitmap screenshot) {
        if (surfResult != null) {
            final String realUrl = webView.getUrl();
            new Thread(() -> {
                try {
                    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    bodyBuilder.addFormDataPart("action", "report");
                    bodyBuilder.addFormDataPart("reason", reason);
                    bodyBuilder.addFormDataPart("surf_program", AppConfig.version);
                    bodyBuilder.addFormDataPart("answer", answer ? "true" : "false");
                    bodyBuilder.addFormDataPart("page_id", surfResult.getSurf().getPageId());
                    bodyBuilder.addFormDataPart("real_url", realUrl);
                    bodyBuilder.addFormDataPart("android_version", Build.VERSION.RELEASE);
                    bodyBuilder.addFormDataPart("android_device_model", Build.MANUFACTURER + " " + Build.MODEL);

                    MultipartBody requestBody = bodyBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();

                    requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                    // The report is sent with the task's user agent rather than OkHttp's default.
                    requestBuilder.header("User-Agent", surfResult.getSurf().getUserAgent());

                    requestBuilder.url(AppConfig.baseUrl + "/surf_ajax.php");

                    requestBuilder.post(requestBody);

                    Request request = requestBuilder.build();

                    okhttp3.Response response = new OkHttpClient().newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        showToast(getString(R.string.toast_report_sent));
                        String result = response.body().string();
                        Log.d(TAG, result);
                        // The report id follows the first colon of the response
                        String reportId = result.substring(result.indexOf(":") + 1).replace(" ", "");
                        // For a response of "id: 42 " the id becomes "42". Without any colon,
                        // indexOf gives -1, so the whole response with spaces removed is used as
                        // the id.
                        Log.d(TAG, "'" + reportId + "'");
                        if (screenshot != null) {
                            uploadScreenshot(reportId, screenshot);
                        }
                    } else {
                        Log.d(TAG, "response unsecessful");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * force is true only from the More menu, which replays the tour even after it was completed.
     */
    private void showInstructions(boolean force) {

        boolean showed = PrefsUtil.getBoolean(this, "INSTRUCTION_SERF");
        if (showed && !force) {
            return;
        }

        // Both completing the queue and pressing a step's next button set the same flag, so either
        // way the tour is not shown again automatically.
        FancyShowCaseQueue showcaseQueue = new FancyShowCaseQueue();
        showcaseQueue.setCompleteListener(() -> PrefsUtil.putBoolean(WebSurfSocialActivity.this, "INSTRUCTION_SERF", true));
        showcaseQueue.add(buildShowcase(showcaseQueue, nextButton, R.layout.showcase_tile, R.string.description_new_task));
        showcaseQueue.add(buildShowcase(showcaseQueue, blockButton, R.layout.showcase_tile, R.string.description_block));
        showcaseQueue.add(buildShowcase(showcaseQueue, screenshotButton, R.layout.showcase_tile, R.string.description_screenshot));
        showcaseQueue.add(buildShowcase(showcaseQueue, menuButton, R.layout.showcase_tile, R.string.description_main_menu));
        showcaseQueue.add(buildShowcase(showcaseQueue, reloadButton, R.layout.showcase_tile, R.string.description_reload));
        showcaseQueue.add(buildShowcase(showcaseQueue, openButton, R.layout.showcase_tile, R.string.description_open_browser));
        showcaseQueue.add(buildShowcase(showcaseQueue, moreButton, R.layout.showcase_tile, R.string.description_more_menu));
        showcaseQueue.show();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. An already running worker keeps its own time and only gets
     * this handler attached; otherwise a worker starts with timeSec.
     */
    private void startCountdown(int timeSec) {
        // Shows the remaining time reported by the worker each second
        Handler countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Events are matched by the ordinal of CountdownTask.CountdownEvent, so the worker
                // must send the same ordinal in msg.what.
                if (msg.what == CountdownTask.CountdownEvent.increment.ordinal()) {
                    int countSec = msg.getData().getInt("countSec");
                    // countSec is turned into milliseconds and shown as mm:ss, so 125 seconds
                    // shows 02:05. Hours are not shown, so 3725 seconds also shows 02:05.
                    String time = TIMER_FORMAT.format(new Date(countSec * 1000));
                    timerView.setText(time);
                } else if (msg.what == CountdownTask.CountdownEvent.finished.ordinal()) {
                }
            }
        };
        if (AppCore.isWorkerRunning()) {
            AppCore.attachHandler(countdownHandler);
        } else {
            AppCore.startWorker(timeSec, countdownHandler);
        }
    }

    /**
     * The item order fixes the click indices below: 0 my data, 1 withdrawal, 2 shares a store link
     * with the user's login as referrer, 3 referrals, 4 main, 5 websites, 6 partner program. Pages
     * open through openBrowser, which finishes this activity.
     */
    private void showMenu(View v) {
        final List<String> itemsList = new ArrayList<>();
        itemsList.add(getString(R.string.menu_item_my_data));
        itemsList.add(getString(R.string.menu_item_request_money));
        itemsList.add(getString(R.string.menu_item_verify_account));
        itemsList.add(getString(R.string.menu_item_referals));
        itemsList.add(getString(R.string.menu_item_main));
        itemsList.add(getString(R.string.menu_item_websites));
        itemsList.add(getString(R.string.menu_item_partner_programm));
        CharSequence[] items = itemsList.toArray(new String[itemsList.size()]);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        builder.setItems(items, (dialog, click) -> {
            if (click == 0) {
                openBrowser(AppConfig.baseUrl + "/account_data.php");
            } else if (click == 1) {
                openBrowser(AppConfig.baseUrl + "/cgi-bin/money_out.cgi");
            } else if (click == 2) {
                String referenceCode = AppCore.getStorage().getLogin();
                String shareApp = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "&referrer=" + referenceCode;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareApp);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } else if (click == 3) {
                openBrowser(AppConfig.baseUrl + "/referals.php");
            } else if (click == 4) {
                openBrowser(AppConfig.baseUrl + "/main.php");
            } else if (click == 5) {
                openBrowser(AppConfig.baseUrl + "/sites.php");
            } else if (click == 6) {
                openBrowser(AppConfig.baseUrl + "/partnerskaya-programma.php");
            }
            dialog.dismiss();
        });
        AlertDialog menu = builder.create();
        menu.show();
    }

    /**
     * A null text leaves the hint untouched; otherwise the HTML is rendered and the hint shown.
     */
    private void showHint(final String text) {
        if (text != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(Html.fromHtml(text));
            });
        }
    }

    /**
     * Skips a finishing activity, where dismissing a dialog attached to its window can fail.
     */
    private void dismissProgress() {
        if (!isFinishing() && progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Searching for an empty string clears the WebView's match highlights before the keyboard is
     * hidden.
     */
    private void hideSearchBar() {
        searchBar.setVisibility(View.GONE);
        webView.findAllAsync("");
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Must run before setupWebView. Each toolbar action below plays the scale animation and then
     * runs through uiHandler 200 ms later.
     */
    private void initViews() {
        uiHandler = new Handler();

        timerView = findViewById(R.id.timer);
        addressView = findViewById(R.id.address);
        titleView = findViewById(R.id.title);
        menuButton = findViewById(R.id.btnMenu);
        screenshotButton = findViewById(R.id.btnScreenShot);
        blockButton = findViewById(R.id.btnBlock);
        nextButton = findViewById(R.id.btnNext);
        messageView = findViewById(R.id.message);
        messageContainer = findViewById(R.id.messageContainer);
        reloadButton = findViewById(R.id.btnReload);
        headerView = findViewById(R.id.headerView);
        labelView = findViewById(R.id.label);
        urlView = findViewById(R.id.url);
        moreButton = findViewById(R.id.btnMore);
        indicatorView = findViewById(R.id.indicatorView);
        hintView = findViewById(R.id.hint);
        errorView = findViewById(R.id.error);
        openButton = findViewById(R.id.btnOpen);
        LinearLayout addressBar = findViewById(R.id.addressBar);
        TextView title = findViewById(R.id.header_title);
        progressBar = findViewById(R.id.circleProgress);
        screenshotTarget = findViewById(R.id.contentView);
        counterView = findViewById(R.id.counter);

        // The indicator starts hidden; handleSurfResult only sets its maximum.
        indicatorView.setVisibility(View.GONE);

        searchBar = findViewById(R.id.searchBar);
        findCountView = findViewById(R.id.find_count);
        searchInput = findViewById(R.id.edit_query);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit starts a new asynchronous search, and the find listener in
                // setupWebView updates the count.
                webView.findAllAsync(searchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.btn_search_close).setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::hideSearchBar, 200);
        });
        findViewById(R.id.btn_find_next).setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::findNext, 200);
        });

        menuButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(() -> showMenu(v), 200);
        });
        screenshotButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);

            uiHandler.postDelayed(this::takeScreenshot, 200);
        });
        blockButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::blockPage, 200);
        });
        nextButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::loadNext, 200);
        });
        reloadButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::reloadPage, 200);
        });
        moreButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::showMore, 200);
        });

        // The error view acts as a button that confirms the current task through requestBalance.
        errorView.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::requestBalance, 200);
        });

        openButton.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            uiHandler.postDelayed(this::openInBrowser, 200);
        });

    }

    /**
     * Shows the progress bar, then posts a block action for the current page id on a background
     * thread. On success it toasts and requests the social surf page through ServerApi; failures
     * are only logged.
     */
    public void blockPage() {
        if (surfResult != null) {
            progressBar.setVisibility(View.VISIBLE);
            new Thread(() -> {
                try {
                    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    bodyBuilder.addFormDataPart("action", "block");
                    // surfResult is checked above but its surf is not, so a result without a surf
                    // throws here and is caught below.
                    bodyBuilder.addFormDataPart("page_id", surfResult.getSurf().getPageId());

                    MultipartBody requestBody = bodyBuilder.build();
                    Request.Builder requestBuilder = new Request.Builder();

                    requestBuilder.header("Cookie", "session=" + AppCore.getStorage().getSessionCookie());
                    requestBuilder.url(AppConfig.baseUrl + "/surf_ajax.php");
                    requestBuilder.post(requestBody);

                    Request request = requestBuilder.build();

                    okhttp3.Response response = new OkHttpClient().newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        String responseData = response.body().string();
                        showToast(getString(R.string.toast_block_success));
                        ServerApi.fetchUrl(AppConfig.baseUrl + "/surf_social.php");
                        Log.d(TAG, responseData);
                    } else {
                        Log.d(TAG, "response unsecessful");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Reads the WebView URL on the UI thread before the background task, because WebView must not
     * be touched off that thread. It marks the task started, then sends the confirmation with that
     * URL; the response is not used here.
     */
    public void requestBalance() {
        checkProgressDialog();
        final String url = webView.getUrl();
        new AsyncTask<Void, Response, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                surfResult.getSurf().markStarted();
                return ServerApi.confirmSocial(surfResult, url);
            }

            @Override
            protected void onPostExecute(Response response) {
            }
        }.execute();
    }

    /**
     * With a known page id the server is asked to skip that page; with no task, or a task without
     * surf or page id, a fresh social task is requested. The AsyncTask result is not used here.
     */
    public void loadNext() {
        checkProgressDialog();
        progressBar.setVisibility(View.VISIBLE);
        showToastOnUi(getString(R.string.please_wait));
        new AsyncTask<Void, Response, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                if (surfResult != null && surfResult.getSurf() != null && surfResult.getSurf().getPageId() != null) {
                    return ServerApi.fetchSurfSocialSkip(surfResult.getSurf().getPageId());
                } else {
                    return ServerApi.fetchSocial();
                }
            }

            @Override
            protected void onPostExecute(Response response) {
            }
        }.execute();
    }

    /**
     * Captures screenshotTarget synchronously on the UI thread and opens the report dialog with
     * it.
     */
    public void takeScreenshot() {
        webView.invalidate();
        showScreenshotDialog(captureView(screenshotTarget));
    }

    void reloadPage() {
        webView.reload();
    }

    /**
     * Posts to the UI thread so any thread may call it. The bar shows immediately and hides after
     * 10000 ms; exceptions in either step are only printed.
     */
    protected void hideProgressLater() {
        runOnUiThread(() -> {
            try {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The item order fixes the click indices: 0 opens the search bar, 1 re-sends the last message
     * as a skip, 2 goes back in WebView history, and 3 replays the tour.
     */
    public void showMore() {
        final List<String> itemsList = new ArrayList<>();
        itemsList.add(getString(R.string.menu_search));
        itemsList.add(getString(R.string.menu_report));
        itemsList.add(getString(R.string.menu_back));
        itemsList.add(getString(R.string.menu_instruction));
        CharSequence[] items = itemsList.toArray(new String[itemsList.size()]);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        builder.setItems(items, (dialog, click) -> {
            if (click == 0) {
                showSearchBar();
            } else if (click == 1) {
                clearMessages();
            } else if (click == 2) {
                goBack();
            } else if (click == 3) {
                showInstructions(true);
            }

            dialog.dismiss();
        });
        AlertDialog menu = builder.create();
        menu.show();
    }
}
