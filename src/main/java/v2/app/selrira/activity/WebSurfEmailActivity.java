/*
 * Runs one paid-mail surfing session in a WebView. The launch intent's extra_url is sent to the
 * server, and each SurfResponse that comes back updates the titles, banner and instructions,
 * restarts the shared countdown and loads the task page with its own user agent and referer. Page
 * starts reported through shouldLoad decide whether to begin a per-click countdown, run either by
 * the inner Timer-based CountdownTask or by a static worker thread; isTaskRunning checks both.
 * When a countdown ends the retry button appears, and retrying shows a SafetyNet reCAPTCHA or two
 * captcha images whose token or tap goes back to the server, which answers with the next task or a
 * redirect. Report, screenshot and block actions post forms with the stored session cookie on
 * background threads.
 */
package v2.app.selrira.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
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

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import v2.app.selrira.ui.view.LineIndicatorView;
import v2.app.selrira.ui.view.NestedWebView;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.model.Click;
import app.selrira.utils.model.RedirectResponse;
import app.selrira.utils.model.Response;
import app.selrira.utils.model.SurfResponse;
import app.selrira.utils.network.AppLogger;
import app.selrira.utils.network.OkHttpImageDownloader;
import app.selrira.utils.network.ServerApi;
import v2.app.selrira.utils.shared.BaseWebViewFragment;
import app.selrira.webview.EmailWebViewClient;

public class WebSurfEmailActivity extends BaseSurfActivity implements EmailWebViewClient.EmailCallback, BaseWebViewFragment.TapListener {

    private static final String TAG = WebSurfEmailActivity.class.getSimpleName();
    /**
     * Formats elapsed seconds as minutes and seconds; the UTC zone set just below keeps the local
     * offset out, so 125 seconds passed as new Date(125000) shows "02:05". Only minutes within the
     * hour are shown, so 3725 seconds also shows "02:05".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    static { timeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
    /**
     * Timestamp format for the lines written to AppLogger on each page start in shouldLoad.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SoundPool soundPool;
    /**
     * Stays 1 unless onCreate loads the sound because the SOUND preference is on; playSound checks
     * the same preference before playing it.
     */
    private int soundId = 1;
    /**
     * Static, so this thread and the counter below outlive a single activity instance; stopTask
     * stops the counter and clears this reference, and isTaskRunning treats any non-terminated
     * thread here as a running task.
     */
    private static Thread workerThread;
    private NestedWebView webView;
    private SurfResponse surfTask = null;
    private EmailWebViewClient webViewClient;
    private ProgressDialog progressDialog;
    private Picasso picasso;
    /**
     * Most recent Timer-based countdown, replaced on every startTimer call and read by
     * isTaskRunning and stopTask.
     */
    private CountdownTask countdownTimerTask;
    private static app.selrira.utils.network.CountdownTask counter;
    /**
     * Each skip flag makes the next shouldLoad call return true at once and clear the flag, so the
     * navigation it marks neither starts nor fails a click; goBackWebView sets backSkip and
     * reloadPage sets reloadSkip.
     */
    private boolean pageStartSkip = false;
    private boolean backSkip = false;
    private boolean reloadSkip = false;
    /**
     * Sent along with reCAPTCHA tokens and matched against redirect targets in handleErrorResult.
     */
    private String currentUrlParam = "";
    private TextView timeText;
    private TextView titleText;
    private TextView subtitleText;
    private Handler handler;
    private TextView retryButton;
    private TextView countText;
    private LinearLayout mailboxButton;
    private TextView messageText;
    private LinearLayout messageBanner;
    private IconicsImageView reloadButton;
    private LinearLayout screenshotButton;
    private LinearLayout blockButton;
    private LinearLayout menuButton;
    private IconicsImageView menuIcon;
    private TextView hintText;
    private TextView buttonText;
    private TextView descriptionText;
    private LinearLayout progressLayout;
    private LineIndicatorView progressIndicator;
    private LinearLayout imageLayout;
    private ImageView topImage;
    private ImageView bottomImage;
    private TextView errorText;
    private CircleProgressBar progressBar;
    private View screenshotView;
    private TextView statusText;


    /**
     * When true, onSslError proceeds without asking; otherwise the user is asked about every
     * certificate error.
     */
    boolean ignoreSslErrors;

    /**
     * Configures the WebView before any load: JavaScript, DOM storage, zoom and popups on,
     * file-URL access off, and an EmailWebViewClient that reports page events back to this
     * activity through EmailCallback.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        this.webView = findViewById(R.id.webView);
        this.webView.setVisibility(View.VISIBLE);
        this.webView.setSoundEffectsEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadWithOverviewMode(false);
        this.webView.getSettings().setUseWideViewPort(false);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // LOAD_NO_CACHE makes every load, reloads included, go to the network.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webViewClient = new EmailWebViewClient(this, this.webView, this);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Falls back to the launcher icon when the platform supplies no video poster.
                if (super.getDefaultVideoPoster() == null) {
                    return BitmapFactory.decodeResource(WebSurfEmailActivity.this.getResources(), R.mipmap.ic_launcher);
                }
                return super.getDefaultVideoPoster();
            }

            @Override
            public void onProgressChanged(WebView webView, int progr) {
                // Posting to the main looper keeps progressBar changes on the UI thread. Values 0
                // to 99 set the bar, while 100 or anything outside that range hides it until
                // showProgressBriefly shows it again.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (progr >= 0 && progr < 100) {
                        progressBar.setProgress(progr);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                super.onProgressChanged(webView, progr);
            }
        });
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    /**
     * Called from the retry button. A task carrying a reCAPTCHA site key uses SafetyNet unless the
     * OLD_CAPTCHA preference is on; otherwise the two captcha images are shown with this activity
     * as the tap listener, so a tap ends up in onTap.
     */
    private void loadNextPage() {
        if (this.surfTask.getSurf().getVerifyWithRecaptcha() != null && !PrefsUtil.getBoolean(this, "OLD_CAPTCHA")) {
            this.verifyRecaptcha(this.surfTask.getSurf().getVerifyWithRecaptcha());
        } else {
            this.retryButton.setVisibility(View.GONE);
            this.showCaptchaImages(this.surfTask.getSurf().getCaptchaSmall(), this.surfTask.getSurf().getCaptchaBig(), this);
        }
    }

    /**
     * Sets backSkip only when there is history to go back to, so the back navigation's page start
     * is let through by shouldLoad instead of counting as a click.
     */
    private void goBackWebView() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            this.backSkip = true;
        }
    }

    /**
     * Does nothing while the activity is finishing, before onCreate has built the dialog, or when
     * the dialog is already visible.
     */
    private void showProgressDialog() {
        if (!isFinishing()) {
            ProgressDialog dialog = progressDialog;
            if (dialog != null && progressDialog.isShowing()) {
                return;
            }
            if (dialog != null) dialog.show();
        }
    }

    /**
     * Stops both countdown mechanisms; the static counter is only touched while its thread is
     * alive, and the reference is cleared so isTaskRunning stops reporting it.
     */
    private void stopTask() {
        if (workerThread != null && workerThread.getState() != Thread.State.TERMINATED) {
            counter.stop();
            workerThread = null;
        }
        if (countdownTimerTask != null && countdownTimerTask.isRunning()) {
            countdownTimerTask.cancel();
        }
    }

    /**
     * Shows the captured bitmap with a checkbox and a reason field; Send passes both to sendReport
     * together with the bitmap, which is uploaded only after the report itself succeeds.
     */
    private void showScreenshotDialog(Bitmap bitmap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.layout_screenshot_dialog, null);

        builder.setTitle(getString(R.string.dialog_title_screenshot));
        builder.setView(view);

        final ImageView previewImage = view.findViewById(R.id.image_preview);
        previewImage.setImageBitmap(bitmap);

        builder.setPositiveButton(getString(R.string.dialog_positive_send), (dialog, which) -> {
            String reason = null;
            boolean btn1_checked = false;
            // If the dialog views can't be read the report still goes out, with a null reason and
            // the checkbox treated as unchecked.
            try {
                btn1_checked = ((CheckBox) view.findViewById(R.id.check1)).isChecked();
                reason = ((EditText) view.findViewById(R.id.edit_reason)).getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            sendReport(reason, btn1_checked, bitmap);
        });
        builder.setNegativeButton(getString(R.string.dialog_negative_cancel), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs on its own thread, started from sendReport's worker thread. reasonText is the report id
     * parsed from the report reply and also names the file, so an id of "42" uploads "42.webp"
     * with report_id 42. Nothing is sent while no task is loaded.
     */
    private void uploadScreenshot(final String reasonText, final Bitmap bitmap) {
        if (surfTask != null) {
            new Thread(() -> {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // WebP at quality 50 keeps the multipart body small; the bytes are read from
                    // the stream only after compression has finished.
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 50, stream);
                    final MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("report_id", reasonText)
                            .addFormDataPart("page_id", surfTask.getSurf().getPageId())
                            .addFormDataPart("screenshot_webp", reasonText + ".webp", RequestBody.create(MediaType.parse("image/webp"), stream.toByteArray()));
                    final MultipartBody formBody = formBuilder.build();
                    final Request.Builder requestBuilder = new Request.Builder()
                            .header("Cookie", "session=" + AppCore.getStorage().getSessionCookie())
                            .url(AppConfig.baseUrl + "/ajax/ajax_screenshots_upload.php")
                            .post(formBody);
                    final Request request = requestBuilder.build();
                    final OkHttpClient client = new OkHttpClient();
                    final okhttp3.Response response = client.newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        final String responseBody = response.body().string();
                        Log.d(WebSurfEmailActivity.TAG, responseBody);
                    } else {
                        Log.d(WebSurfEmailActivity.TAG, "response unsecessful");
                        if (response != null) response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Posts the report on a new thread and, when the reply is successful, shows a toast and chains
     * into uploadScreenshot if a bitmap was given. Nothing is sent while no task is loaded.
     */
    private void sendReport(final String reasonText, final boolean answered, final Bitmap bitmap) {
        if (surfTask != null) {
            // Read here on the calling UI thread, because WebView methods must not be called from
            // the worker thread started below.
            final String url = webView.getUrl();
            new Thread(() -> {
                try {
                    final MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("action", "report")
                            .addFormDataPart("reason", reasonText)
                            .addFormDataPart("surf_program", AppConfig.version)
                            .addFormDataPart("answer", answered ? "true" : "false")
                            .addFormDataPart("page_id", surfTask.getSurf().getPageId())
                            .addFormDataPart("real_url", url);
                    final MultipartBody formBody = formBuilder.build();
                    final Request.Builder requestBuilder = new Request.Builder()
                            .header("Cookie", "session=" + AppCore.getStorage().getSessionCookie())
                            .url(AppConfig.baseUrl + "/surf_ajax.php")
                            .post(formBody);
                    final Request request = requestBuilder.build();
                    final OkHttpClient client = new OkHttpClient();
                    final okhttp3.Response response = client.newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        showToast(getString(R.string.toast_report_sent));
                        final String responseBody = response.body().string();
                        Log.d(WebSurfEmailActivity.TAG, responseBody);
                        // Takes everything after the first colon and strips spaces, so a reply of
                        // "id: 42" yields "42"; with no colon indexOf gives -1 and the whole body,
                        // minus its spaces, is used.
                        final String result = responseBody.substring(responseBody.indexOf(":") + 1).replace(" ", "");
                        Log.d(WebSurfEmailActivity.TAG, "'" + result + "'");
                        if (bitmap != null) {
                            uploadScreenshot(result, bitmap);
                        }
                    } else {
                        Log.d(WebSurfEmailActivity.TAG, "response unsecessful");
                        if (response != null) response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Positions in this list must stay in step with the which checks in the click handler; adding
     * or reordering an entry changes which action each row runs.
     */
    private void showMenu(View view) {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.menu_item_my_data));
        list.add(getString(R.string.menu_item_request_money));
        list.add(getString(R.string.menu_item_verify_account));
        list.add(getString(R.string.menu_item_referals));
        list.add(getString(R.string.menu_item_main));
        list.add(getString(R.string.menu_item_websites));
        list.add(getString(R.string.menu_item_partner_programm));

        final CharSequence[] cs = list.toArray(new String[list.size()]);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.CustomMaterialAlertDialog);
        builder.setItems(cs, (dialog, which) -> {
            if (which == 0) {
                openInBrowser(AppConfig.baseUrl + "/account_data.php");
            } else if (which == 1) {
                openInBrowser(AppConfig.baseUrl + "/cgi-bin/money_out.cgi");
            } else if (which == 2) {
                // This row shares a store link carrying the stored login as referrer through the
                // system share sheet; unlike the other rows it does not go through openInBrowser,
                // so the activity stays open.
                String text = "https://play.google.com/store/apps/details?id=" +
                        getPackageName() + "&referrer=" + AppCore.getStorage().getLogin();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } else if (which == 3) {
                openInBrowser(AppConfig.baseUrl + "/referals.php");
            } else if (which == 4) {
                openInBrowser(AppConfig.baseUrl + "/main.php");
            } else if (which == 5) {
                openInBrowser(AppConfig.baseUrl + "/sites.php");
            } else if (which == 6) {
                openInBrowser(AppConfig.baseUrl + "/partnerskaya-programma.php");
            }
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Countdown for tasks with neither clicks nor screenshots. A new Timer runs the task
     * immediately and then once a second for time_sec runs, after which retry is shown;
     * isTaskRunning sees it through countdownTimerTask.
     */
    private void startTimer(int time_sec) {
        Timer timer = new Timer();
        countdownTimerTask = new CountdownTask(time_sec);
        timer.schedule(countdownTimerTask, 0, 1000);
    }

    /**
     * Drives the on-screen task timer from the shared worker in AppCore. When a worker is already
     * running only the handler is attached, so timeSec matters only when a new worker starts; the
     * finished event is received but changes nothing.
     */
    private void startCountdown(final int timeSec) {
        Handler countHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == app.selrira.utils.network.CountdownTask.CountdownEvent.increment.ordinal()) {
                    int count_sec = msg.getData().getInt("countSec");
                    // The worker's countSec becomes milliseconds for the UTC mm:ss format, so 90
                    // shows "01:30".
                    String time = WebSurfEmailActivity.timeFormat.format(new Date(count_sec * 1000));
                    timeText.setText(time);
                } else if (msg.what == app.selrira.utils.network.CountdownTask.CountdownEvent.finished.ordinal()) {

                }
            }
        };
        if (AppCore.isWorkerRunning()) {
            AppCore.attachHandler(countHandler);
        } else {
            AppCore.startWorker(timeSec, countHandler);
        }
    }

    /**
     * Per-click countdown on a dedicated thread. Any earlier countdown is stopped first so only
     * one counter drives the count text; increment events show countSec and the finished event
     * hides progress and shows retry. The progress view is shown and the error text hidden right
     * away, before the first tick.
     */
    private void startTask(final int timeSec) {
        stopTask();
        Handler countHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == app.selrira.utils.network.CountdownTask.CountdownEvent.increment.ordinal()) {
                    int count_sec = msg.getData().getInt("countSec");
                    setCountText(count_sec);
                } else if (msg.what == app.selrira.utils.network.CountdownTask.CountdownEvent.finished.ordinal()) {
                    setProgressVisibility(View.GONE);
                    showRetry();
                }
            }
        };
        // Kept in the static fields so stopTask and isTaskRunning can reach it later, even from
        // another instance.
        counter = new app.selrira.utils.network.CountdownTask(countHandler, timeSec, false);
        workerThread = new Thread(counter);
        workerThread.start();
        setProgressVisibility(View.VISIBLE);
        setErrorVisibility(View.GONE);
    }

    /**
     * The page URL is read on the UI thread before the background call, since WebView methods
     * can't be used from doInBackground. The reply is routed like every server reply here: a
     * SurfResponse starts the next task, a RedirectResponse navigates, and null or other types are
     * ignored.
     */
    private void loadTaskForToken(final String token) {
        final String url = this.webView.getUrl();
        new AsyncTask<Void, Response, Response>() {

            @Override
            protected Response doInBackground(Void... params) {
                return ServerApi.sendPaidMailRecaptcha(surfTask, token, currentUrlParam, url);
            }
            @Override
            protected void onPostExecute(Response result) {
                if (result != null) {
                    if (result instanceof SurfResponse) {
                        WebSurfEmailActivity.this.handleSurfResult((SurfResponse) result);
                    } else if (result instanceof RedirectResponse) {
                        WebSurfEmailActivity.this.handleErrorResult((RedirectResponse) result);
                    }
                }
            }

        }.execute();
    }

    /**
     * Posts to the main looper so it can be called from any thread; a null title or subtitle
     * leaves that view's text unchanged.
     */
    private void setTitles(String title, String subtitle) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (subtitle != null) {
                subtitleText.setText(subtitle);
            }
            if (title != null) {
                titleText.setText(title);
            }
        });
    }

    /**
     * Shows the server's instructions as HTML in the error text view; a null message leaves the
     * view as it was.
     */
    private void showHtmlMessage(String message) {
        if (message != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(Html.fromHtml(message));
            });
        }
    }



    /**
     * Same guards as showProgressDialog: skipped while finishing, and only a dialog that is
     * showing gets dismissed.
     */
    private void hideProgressDialog() {
        if (!isFinishing()) {
            final ProgressDialog dialog = progressDialog;
            if (dialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Must run after setContentView and before anything touches these views. The screenshot,
     * block, progress indicator, title and footer views start hidden here.
     */
    private void initViews() {
        handler = new Handler();
        timeText = findViewById(R.id.text_time);

        titleText = findViewById(R.id.text_title);
        subtitleText = findViewById(R.id.text_subtitle);
        menuButton = findViewById(R.id.layout_menu);
        screenshotButton = findViewById(R.id.layout_screenshot);
        blockButton = findViewById(R.id.layout_block);
        mailboxButton = findViewById(R.id.layout_mailbox);
        messageText = findViewById(R.id.text_message);
        messageBanner = findViewById(R.id.layout_message_banner);
        reloadButton = findViewById(R.id.button_reload);
        hintText = findViewById(R.id.text_hint);
        buttonText = findViewById(R.id.button_text);
        descriptionText = findViewById(R.id.text_description);
        menuIcon = findViewById(R.id.button_browser_menu);
        progressIndicator = findViewById(R.id.view_progress_indicator);
        errorText = findViewById(R.id.text_error);
        retryButton = findViewById(R.id.text_retry);
        imageLayout = findViewById(R.id.layout_images);
        topImage = findViewById(R.id.image_top);
        bottomImage = findViewById(R.id.image_bottom);
        progressLayout = findViewById(R.id.layout_progress);
        countText = findViewById(R.id.text_count);
        progressBar = findViewById(R.id.progressbar);
        screenshotView = findViewById(R.id.layout_root);
        statusText = findViewById(R.id.text_status);
        progressIndicator.setVisibility(View.GONE);
        screenshotButton.setVisibility(View.GONE);
        blockButton.setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.layout_footer).setVisibility(View.GONE);
        TextView titleHint = findViewById(R.id.text_title_hint);
        titleHint.setText(R.string.title_status_website);


        // Each button plays a quick fade and runs its action 200 ms later on the main handler, so
        // the animation is visible before a dialog opens or the activity finishes.
        this.menuButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> showMenu(v), 200);
        });

        this.screenshotButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> refreshScreenshot(), 200);
        });
        this.blockButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> blockSite(), 200);
        });
        this.mailboxButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> openMailbox(), 200);
        });
        this.reloadButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> reloadPage(), 200);
        });
        this.menuIcon.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> showSurfMenu(), 200);
        });
        this.retryButton.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.fade_out_fast));
            handler.postDelayed(() -> loadNextPage(), 200);
        });
    }

    /**
     * Receives the scaled captcha tap. The progress dialog is shown and the images hidden, so they
     * can't be tapped again while the answer is in flight; the reply goes to handleSurfResult or
     * handleErrorResult, and null or other types are ignored.
     */
    @Override
    public void onTap(final int x, final int y) {
        this.showProgressDialog();
        this.imageLayout.setVisibility(View.GONE);
        new AsyncTask<Void, Response, Response>() {

            @Override
            protected Response doInBackground(Void... params) {
                // The bot field is everything after the first "ch=" in the big captcha URL, so
                // ".../img?ch=abc" sends "abc"; without "ch=" indexOf gives -1 and the substring
                // starts at index 2.
                String botField = surfTask.getSurf().getCaptchaBig().substring(surfTask.getSurf().getCaptchaBig().indexOf("ch=") + 3);
                return ServerApi.sendPaidMail(botField, x, y);
            }
            @Override
            protected void onPostExecute(Response result) {
                if (result != null) {
                    if (result instanceof SurfResponse) {
                        WebSurfEmailActivity.this.handleSurfResult((SurfResponse) result);
                    } else if (result instanceof RedirectResponse) {
                        WebSurfEmailActivity.this.handleErrorResult((RedirectResponse) result);
                    }
                }
            }

        }.execute();
    }


    protected void launchActivity(Class<?> cls) {
        startActivity(new Intent(getApplicationContext(), cls));
    }

    /**
     * Handled on the UI thread because it may show a dialog. Unless ignoreSslErrors is set, the
     * user sees a message chosen from the primary error, other codes keeping the generic text, and
     * the handler is passed to the continue and cancel listeners.
     */
    @Override
    public void onSslError(WebView webView, final SslErrorHandler handler, SslError error) {

        WebSurfEmailActivity.this.runOnUiThread(() -> {
            if (WebSurfEmailActivity.this.ignoreSslErrors) {
                handler.proceed();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(WebSurfEmailActivity.this);
            String message = "SSL Certificate error.";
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
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("continue", new SslProceedClickListener(WebSurfEmailActivity.this, handler));
            builder.setNegativeButton("cancel", new SslCancelClickListener(WebSurfEmailActivity.this, handler));
            builder.create().show();


        });
    }
    /**
     * Headers go into the client's header map and are sent with this load; the user agent is also
     * set in the WebView settings, so requests the page makes afterwards carry it as well. A null
     * user agent or referer leaves that header out.
     */
    protected void loadPageWithHeaders(String uri, String userAgent, String referer) {
        webViewClient.addHeader("X-Requested-With", "");
        if (userAgent != null) {
            webViewClient.addHeader("User-Agent", userAgent);
            webView.getSettings().setUserAgentString(userAgent);
        }

        if (referer != null)
            webViewClient.addHeader("Referer", referer);

        webView.loadUrl(uri, webViewClient.getExtraHeaders());

    }


    /**
     * Plays the alert feedback, hides the instructions and loads both captcha images through the
     * Picasso instance built in onCreate. Only the bottom image takes touches; each one is scaled
     * and handed to listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showCaptchaImages(final String top, final String bottom, final BaseWebViewFragment.TapListener listener) {
        try {
            vibrate();
            playSound();
            this.errorText.setVisibility(View.GONE);
            this.imageLayout.setVisibility(View.VISIBLE);
            this.bottomImage.setScaleType(ImageView.ScaleType.FIT_XY);
            this.bottomImage.setAdjustViewBounds(true);
            this.topImage.setAdjustViewBounds(true);
            this.topImage.setScaleType(ImageView.ScaleType.FIT_XY);
            picasso.load(bottom).into(this.bottomImage);
            picasso.load(top).into(this.topImage);
            // Touch coordinates are scaled to a 150-pixel-wide image
            this.bottomImage.setOnTouchListener((v, event) -> {
                try {
                    // With the bottom image drawn 600 px wide the ratio is 0.25, so a touch at
                    // (300, 80) is sent as (75, 20); y is scaled by the width ratio too.
                    double ratio = 150.0 / WebSurfEmailActivity.this.bottomImage.getWidth();
                    int x = (int)(event.getX() * ratio);
                    int y = (int)(event.getY() * ratio);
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




    /**
     * Routes a redirect reply: the social surf page opens WebSurfSocialActivity, a surf.php link
     * followed by currentUrlParam opens WebSurfingActivity, and anything else opens in
     * AppBrowserActivity; all three finish this activity. A null redirect does nothing.
     */
    protected void handleErrorResult(RedirectResponse result) {
        if (result.getRedirect() != null) {
            if (result.getRedirect().contains("/surf_social.php")) {
                openActivityAndFinish(WebSurfSocialActivity.class);
            } else {
                if (result.getRedirect().contains("/surf.php?" + currentUrlParam)) {
                    openActivityAndFinish(WebSurfingActivity.class);
                } else {
                    openInBrowser(result.getRedirect());
                }
            }
        }
    }
    /**
     * Applies a task from the server. surfTask is replaced before the page loads, so the first
     * page start seen by shouldLoad belongs to the new task. Balance and titles follow the
     * account, the banner shows lastResult in red or green by the error flag, and nextResult
     * becomes the description.
     */
    @Override
    public void handleSurfResult(final SurfResponse surfResponse) {
        if (surfResponse.getAccount() != null)
            AppCore.setBalance(surfResponse.getAccount().getTitle());
        this.retryButton.setVisibility(View.GONE);
        this.setHintVisibility(View.GONE);
        this.surfTask = surfResponse;
        this.setErrorVisibility(View.GONE);
        if (surfResponse.getAccount() != null) {
            this.setTitles(surfResponse.getAccount().getTitle(), surfResponse.getAccount().getSubtitle());
            AppCore.setBalance(surfResponse.getAccount().getTitle());
        }
        boolean isError = false;
        if (surfResponse.getError() != null)
            isError = surfResponse.getError().booleanValue();
        this.showBanner(surfResponse.getLastResult(), isError);
        this.setDescription(surfResponse.getNextResult());
        if (surfResponse.getSurf() != null) {
            this.showHtmlMessage(surfResponse.getSurf().getInstructions());
            // The indicator gets one slot per click or, for tasks without clicks, one slot per
            // timer second, matching the inner CountdownTask, which marks one slot per tick.
            if (this.surfTask.getSurf().getClicks() != null && this.surfTask.getSurf().getClicks().size() > 0)
                this.progressIndicator.setMaxTasks(this.surfTask.getSurf().getClicks().size());
            else
                this.progressIndicator.setMaxTasks(Integer.valueOf(this.surfTask.getSurf().getTimer()));
        }
        if (surfResponse.getSurf() != null) {
            // Task timeout in seconds, 1800 when the server sends none; it only takes effect when
            // startCountdown starts a new worker.
            int sec = 1800;
            if(surfResponse.getSurf().getTimeout() != null)
                sec = Integer.valueOf(surfResponse.getSurf().getTimeout());
            this.hideProgressDialog();
            // The shared worker is stopped before startCountdown, which would otherwise attach to
            // a worker still reported running instead of starting one with this timeout.
            AppCore.stopWorker();
            this.startCountdown(sec);
            this.loadPageWithHeaders(surfResponse.getSurf().getUrl(), surfResponse.getSurf().getUserAgent(), surfResponse.getSurf().getReferer());
            this.showProgressBriefly();
        }
    }

    protected void openActivityAndFinish(Class<?> cls) {
        launchActivity(cls);
        finish();
    }


    /**
     * Page finish and load errors change nothing in this activity.
     */
    @Override
    public void onPageLoaded(String url) {

    }

    @Override
    public void onLoadError(String url) {
    }

    /**
     * Called through EmailCallback on each page start, and always returns true. It first consumes
     * one skip flag, checked in the order back, reload, page start; once the task is started it
     * completes the indicator. Otherwise it logs the URL and decides whether this navigation
     * begins the current click's countdown or marks the click failed.
     */
    @Override
    public boolean shouldLoad(String url) {
        if (backSkip) {
            backSkip = false;
            return true;
        }
        if (reloadSkip) {
            reloadSkip = false;
            return true;
        }
        if (pageStartSkip) {
            pageStartSkip = false;
            return true;
        }
        if (surfTask.getSurf().isStarted()) {
            progressIndicator.completeAll();
            return true;
        }
        // Recorded before the checks, so even a navigation that fails the click becomes the last
        // click text.
        surfTask.setLastClickText(url);
        Date now = Calendar.getInstance().getTime();
        AppLogger.writeLine(this, "[" + dateFormat.format(now) + "] pageStarted, url: " + url);
        // && binds tighter than ||, so a countdown starts only while none is running and one of
        // these holds: no click is selected (index -1), the current click is already done, the
        // task has no query and the URL matches the click's URL, or it has a query, the URL
        // matches and its host differs from the task's start URL.
        if (!isTaskRunning() && (surfTask.getSurf().getClickIndex() == -1 || surfTask.getSurf().getCurrentClick().isDone()
                || surfTask.getSurf().getQuery() == null && ServerApi.urlMatches(url, surfTask.getSurf().getCurrentClick().getUrl())
                || surfTask.getSurf().getQuery() != null
                && ServerApi.urlMatches(url, surfTask.getSurf().getCurrentClick().getUrl())
                && !ServerApi.isSameHost(url, surfTask.getSurf().getUrl()))) {
            // A slot is marked only when a click is actually selected.
            if (surfTask.getSurf().getClickIndex() != -1) {
                progressIndicator.markCurrent(true);
            }
            Click click = surfTask.getSurf().getCurrentClick();
            int seconds;
            // The click is marked done before its timer starts, so a later page start passes the
            // isDone branch above.
            if (click != null) {
                click.markDone();
                seconds = click.getTimerSeconds();
            } else {
                setProgressVisibility(View.VISIBLE);
                setErrorVisibility(View.GONE);
                // A timer-only task with no clicks and no screenshots uses the inner Timer-based
                // countdown and returns early; one with screenshots falls through to the
                // thread-based countdown for the same number of seconds.
                if ((surfTask.getSurf().getClicks() == null || surfTask.getSurf().getClicks().size() <= 0)
                        && surfTask.getSurf().getScreenshots() == null) {
                    startTimer(Integer.valueOf(surfTask.getSurf().getTimer()));
                    return true;
                }
                seconds = Integer.valueOf(surfTask.getSurf().getTimer());
            }
            startTask(seconds);
        } else {
            Log.e("Task query", String.valueOf(surfTask.getSurf().getQuery()));
            // A page start that begins no countdown marks the current slot failed only when a
            // click is selected, nothing is counting, and either the task has no query or the URL
            // has left the task's host.
            if (surfTask.getSurf().getClickIndex() != -1 && !isTaskRunning()
                    && (surfTask.getSurf().getQuery() == null || surfTask.getSurf().getQuery() != null
                    && !ServerApi.isSameHost(url, surfTask.getSurf().getUrl()))) {
                progressIndicator.markCurrent(false);
            }
        }
        return true;
    }

    /**
     * Runs on the main looper. A non-empty message is shown as HTML on red for errors or green
     * otherwise; green banners hide after 5 s, red ones stay until the next call, and a null or
     * empty message hides the banner.
     */
    protected void showBanner(final String message, final boolean isError) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (message != null && message.length() > 0) {
                messageText.setText(Html.fromHtml(message));
                messageBanner.setVisibility(View.VISIBLE);
                messageBanner.setBackgroundColor(getResources().getColor(isError ? R.color.redColor : R.color.greenColor));
                if(!isError) {
                    new Handler().postDelayed(() -> messageBanner.setVisibility(View.GONE), 5000);
                }

            } else {
                messageBanner.setVisibility(View.GONE);
            }
        });
    }

    public void setStatusVisibility(int visibility) {
        statusText.setVisibility(visibility);
    }

    /**
     * This and the other visibility and count setters post to the main looper, so the countdown
     * handlers and worker threads can call them directly.
     */
    protected void setProgressVisibility(int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            progressLayout.setVisibility(visibility);
        });
    }
    protected void setHintVisibility(int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            hintText.setVisibility(visibility);
        });
    }

    /**
     * True while either countdown is live: the inner Timer task until it is cancelled, or the
     * worker thread until it terminates.
     */
    public boolean isTaskRunning() {
        boolean result = false;
        if (countdownTimerTask != null && countdownTimerTask.isRunning()) {
            result = true;
        }
        if(workerThread != null && workerThread.getState() != Thread.State.TERMINATED) {
            result = true;
        }
        return result;
    }

    /**
     * Timer-driven countdown for timer-only tasks. Creating it sets the indicator's slot count to
     * totalSec; each run shows the seconds left and marks one slot, and after totalSec runs it
     * shows retry and cancels itself.
     */
    class CountdownTask extends TimerTask {
        private int countSecond = 0;
        private final int totalSec;
        /**
         * Volatile because run executes on the Timer thread while stopTask and isTaskRunning read
         * it on the UI thread. It starts true, so the task counts as running from construction.
         */
        private volatile boolean running = true;

        public CountdownTask(int totalSec) {
            this.totalSec = totalSec;
            initMaxTasks();
        }

        private void onFinished() {
            WebSurfEmailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebSurfEmailActivity.this.setProgressVisibility(View.GONE);
                    WebSurfEmailActivity.this.showRetry();
                }
            });
        }

        private void onTick() {
            WebSurfEmailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebSurfEmailActivity.this.setCountText(CountdownTask.this.totalSec - CountdownTask.this.countSecond);
                    WebSurfEmailActivity.this.progressIndicator.markCurrent(true);
                }
            });
        }

        private void initMaxTasks() {
            WebSurfEmailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebSurfEmailActivity.this.progressIndicator.setMaxTasks(CountdownTask.this.totalSec);
                }
            });
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return this.running;
        }

        /**
         * Clears the running flag before cancelling, so isTaskRunning turns false as soon as the
         * task is cancelled, whether by stopTask or by finishing.
         */
        @Override
        public boolean cancel() {
            setRunning(false);
            return super.cancel();
        }

        /**
         * Needs totalSec of at least 1, since only reaching exactly totalSec ends it; with
         * totalSec 3 the runs at 0, 1 and 2 s each tick, and the third also finishes and cancels.
         */
        @Override // java.util.TimerTask, java.lang.Runnable
        public void run() {
            onTick();
            this.countSecond++;
            if (this.countSecond == this.totalSec) {
                onFinished();
                cancel();
            }
        }
    }

    protected void setErrorVisibility(int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            errorText.setVisibility(visibility);
        });
    }


    protected void setCountText(int count) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            countText.setText(String.valueOf(count));
        });
    }

    /**
     * Posts to the UI thread, so sendReport and blockSite can call it from their worker threads.
     */
    @Override
    public void showToast(String message) {
        WebSurfEmailActivity.this.runOnUiThread(() -> Toast.makeText(WebSurfEmailActivity.this, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Posts a block request for the current page id on a new thread and toasts on success; an
     * unsuccessful reply is only logged. Does nothing before a task is loaded.
     */
    public void blockSite() {
        if (surfTask != null) {
            new Thread(() -> {
                try {
                    final MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("action", "block")
                            .addFormDataPart("page_id", surfTask.getSurf().getPageId());
                    final MultipartBody formBody = formBuilder.build();
                    final Request.Builder requestBuilder = new Request.Builder()
                            .header("Cookie", ("session=" + AppCore.getStorage().getSessionCookie()))
                            .url(AppConfig.baseUrl + "/surf_ajax.php")
                            .post(formBody);
                    final Request request = requestBuilder.build();
                    final OkHttpClient client = new OkHttpClient();
                    final okhttp3.Response response = client.newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        final String responseBody = response.body().string();
                        showToast(getString(R.string.toast_block_success));
                        Log.d(WebSurfEmailActivity.TAG, responseBody);
                    } else {
                        Log.d(WebSurfEmailActivity.TAG, "response unsecessful");
                        if (response != null) response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();


        }
    }

    /**
     * Entry point from onCreate. Fetches the task for url in the background with the progress
     * dialog up; handleSurfResult dismisses the dialog when the reply carries a surf, and a
     * redirect goes to handleErrorResult.
     */
    public void loadSurfUrl(final String url) {

        showProgressDialog();
        new AsyncTask<Void, Response, Response>() {

            @Override
            protected Response doInBackground(Void... params) {
                return ServerApi.fetchUrlWithReferer(url);
            }
            @Override
            protected void onPostExecute(Response result) {
                if (result != null) {
                    if (result instanceof SurfResponse) {
                        WebSurfEmailActivity.this.handleSurfResult((SurfResponse) result);
                    } else if (result instanceof RedirectResponse) {
                        WebSurfEmailActivity.this.handleErrorResult((RedirectResponse) result);
                    }
                }
            }

        }.execute();
    }


    /**
     * Opens the mailbox page in AppBrowserActivity with the burger shown, stops the current load
     * and finishes, so this task screen is removed from the back stack.
     */
    public void openMailbox() {
        Intent intent = new Intent(this, AppBrowserActivity.class);
        intent.putExtra("extra_url", AppConfig.baseUrl + "/mailbox.php");
        intent.putExtra("extra_show_burger", true);
        startActivity(intent);
        this.webView.stopLoading();
        finish();
    }

    /**
     * A non-empty description is shown and the button label switches to the skip text; a null or
     * empty one hides the description but leaves the label unchanged.
     */
    protected void setDescription(final String descr) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (descr != null && descr.length() > 0) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(descr);
                buttonText.setText(R.string.text_skip);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Back never walks the WebView history; the page is blanked, with clearView before API 18 and
     * about:blank from API 18 on, and the mailbox replaces this activity. History back is offered
     * through showSurfMenu.
     */
    @Override
    public void onBackPressed() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            webView.clearView();
        } else {
            webView.loadUrl("about:blank");
        } openMailbox();
    }

    /**
     * Order matters: views are bound before the Picasso client and sound pool, and the WebView and
     * progress dialog exist before loadSurfUrl uses them. Without a non-empty extra_url the
     * activity finishes at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);
        this.initViews();
        // Captcha images are fetched through an OkHttpImageDownloader given the mail_frame.php
        // address.
        this.picasso = new Picasso.Builder(AppCore.getAppContext()).downloader(new OkHttpImageDownloader(AppCore.getAppContext(), AppConfig.baseUrl + "/mail_frame.php")).build();
        // Allows up to four simultaneous streams on the music stream; the sound itself is only
        // loaded when the SOUND preference is on.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        if (PrefsUtil.getBoolean(this, "SOUND")) {
            soundId = soundPool.load(getApplicationContext(), R.raw.zvuk_zakritiya_okna, 1);
        }

        initWebView();
        this.webView.setOnTouchListener((v, event) -> {
            return false;
        });
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(getString(R.string.message_loading_content));
        String url = getIntent().getStringExtra("extra_url");
        if (url != null && url.length() > 0) {
            this.loadSurfUrl(url);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * The activity is registered with AppCore as current only while in the foreground, and the
     * registration is cleared when it pauses.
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
     * Stores the current task, which is still null if no task has arrived yet.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("extra_task_surfing", this.surfTask);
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
     * Invalidates the WebView and then captures the whole root layout, not only the page, at its
     * current size for the report dialog.
     */
    public void refreshScreenshot() {
        webView.invalidate();
        showScreenshotDialog(captureView(screenshotView));
    }

    /**
     * Asks SafetyNet for a reCAPTCHA token with the task's site key. The listeners are bound to
     * this activity, so they are dropped once it stops; a non-empty token hides retry and goes to
     * loadTaskForToken, while failures are only logged and leave the retry button as it was.
     */
    public void verifyRecaptcha(final String siteKey) {
        SafetyNet.getClient(this).verifyWithRecaptcha(siteKey)
                .addOnSuccessListener(this,
                        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                // Indicates communication with reCAPTCHA service was
                                // successful.
                                String userResponseToken = response.getTokenResult();
                                if (!userResponseToken.isEmpty()) {
                                    WebSurfEmailActivity.this.retryButton.setVisibility(View.GONE);
                                    loadTaskForToken(response.getTokenResult());
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service.
                            ApiException apiException = (ApiException) e;
                            int statusCode = apiException.getStatusCode();
                            Log.d(TAG, "Error message: " +
                                    CommonStatusCodes.getStatusCodeString(statusCode));
                        } else {
                            // A different, unknown type of error occurred.
                            Log.d(TAG, "Unknown type of error: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Full volume on both channels, no loop, normal rate, and only when the SOUND preference is
     * on.
     */
    public void playSound() {
        if (PrefsUtil.getBoolean(this, "SOUND")) {
            soundPool.play(soundId, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Every menu and redirect destination opens in AppBrowserActivity with the burger shown, and
     * this activity finishes.
     */
    protected void openInBrowser(String url) {
        Intent intent = new Intent(getApplicationContext(), AppBrowserActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_show_burger", true);
        startActivity(intent);
        finish();
    }

    /**
     * reloadSkip is set after the reload is requested; the page-start callback arrives later on
     * the UI thread, so shouldLoad still sees the flag and lets the reload through without
     * touching the click.
     */
    void reloadPage() {
        webView.reload();
        reloadSkip = true;
    }

    public void showRetry() {
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the page progress bar for 10 s after a task page starts loading; onProgressChanged may
     * hide it sooner once loading reaches 100.
     */
    protected void showProgressBriefly() {
        runOnUiThread(() -> {
            try {
                if(progressBar != null ) {
                    progressBar.setVisibility(View.VISIBLE);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> {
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
     * One-item menu whose only entry steps the WebView back through goBackWebView.
     */
    public void showSurfMenu() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.toggle_button_back));
        final CharSequence[] cs = list.toArray(new String[list.size()]);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.CustomMaterialAlertDialog);
        builder.setItems(cs, (dialog, which) -> {
            if (which == 0) {
                goBackWebView();
            }
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Vibrates for 300 ms when the VIBRATION preference is on; a failure to reach the vibrator is
     * only printed.
     */
    public void vibrate() {
        if (PrefsUtil.getBoolean(this, "VIBRATION")) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; Bitmap.createBitmap throws
     * if the view has not been laid out and has zero width or height.
     */
    public Bitmap captureView(View view) {
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        view.draw(canvas);
        return screenshot;
    }
}
