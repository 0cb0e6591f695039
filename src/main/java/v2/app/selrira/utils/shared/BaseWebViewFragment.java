/*
 * Base fragment that inflates a layout holding a WebView, a toolbar and task, balance, captcha and
 * timer views. It binds them with ButterKnife and configures the WebView. onCreate prepares a
 * SoundPool. onCreateView binds views, installs the toolbar, sets up the WebView and builds a
 * Picasso instance. Subclasses then attach a PageLoadClient with setClient and load pages with
 * loadUrlWithHeaders. Work that touches views is posted to the main looper, so these methods may
 * be called from background threads.
 */
package v2.app.selrira.utils.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.OkHttpImageDownloader;
import app.selrira.utils.network.PageLoadClient;

public class BaseWebViewFragment extends Fragment
{
    TextView mTaskTextView;
    TextView mRubBalanceTextView;
    TextView mCreditBalanceTextView;
    TextView mCounterTextView;
    CardView mButtonsCardView;
    AppBarLayout appBarLayout;

    TextView mTimeForWorkTextView;
    TextView mTaskNumberTextView;
    TextView mTaskPriceTextView;
    TextView mYouEarnTextView;
    LinearLayout mCaptchaLayout;
    ImageView mBigCaptchaImageView;
    ImageView mSmallCaptchaImageView;
    LinearLayout mTimerLayout;
    CardView mLastActionCardView;
    public WebView webView;
    public DonutProgress mProgressBar;
    Button mConfirmButton;
    FrameLayout mLastActionFrameLayout;
    TextView mLastActionTextView;
    Toolbar mToolBar;
    public ImageView mMenuImageView;

    private SoundPool soundPool;
    protected Picasso picasso;

    /**
     * Hides the app bar by setting its height to 0, not by changing its visibility. Restoring it
     * needs an explicit height set again.
     */
    void collapseAppBar()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
        {
            CoordinatorLayout.LayoutParams lp;
            lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            lp.height = 0;
            appBarLayout.setLayoutParams(lp);
        });
    }

    /**
     * Must be called after onCreateView, because webView is null until ButterKnife binds it.
     */
    protected void setClient(PageLoadClient client)
    {
        webView.setWebViewClient(client);
    }

    public interface TapListener
    {
        void onTap(int x, int y);
    }

    /**
     * Requires webView to be bound and the fragment attached, since getContext() supplies the
     * geolocation path. File-URL pages may not read other files or origins. The page cache is
     * bypassed on every load.
     */
    void configureWebView()
    {
        webView.setSoundEffectsEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);         // enable javascript
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);    // enable zoom for all pages
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setGeolocationDatabasePath(getContext().getFilesDir().getPath());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public Bitmap getDefaultVideoPoster()
            {
                if (super.getDefaultVideoPoster() == null)
                {
                    // Falls back to the app's play image when the platform has no default poster,
                    // so video elements show an image before playback.
                    return BitmapFactory.decodeResource(getResources(), R.drawable.play);
                }

                return super.getDefaultVideoPoster();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                // Grants only the protected-media resource, whatever the page requested.
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

            @Override
            public void onProgressChanged(WebView view, final int progress)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() ->
                {
                    // Progress 0 to 99 updates the donut. 100 or anything outside that range hides
                    // it. Nothing shown here makes it visible again, so later page loads show no
                    // progress.
                    if (progress >= 0 && progress < 100)
                    {
                        mProgressBar.setProgress(progress);
                    }
                    else
                    {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });

                super.onProgressChanged(view, progress);
            }
        });
    }

    /**
     * Posted to the main looper because the WebView must be used on the UI thread. Passing null
     * for userAgent or referer leaves that header out entirely. Example: a null referer with a set
     * agent sends only User-Agent.
     */
    protected void loadUrlWithHeaders(String url, String userAgent, String referer)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
        {
            Map<String, String> extraHeaders = new HashMap<String, String>();

            if (userAgent != null)
            {
                extraHeaders.put("User-Agent", userAgent);
            }
            if (referer != null)
            {
                extraHeaders.put("Referer", referer);
            }

            webView.loadUrl(url, extraHeaders);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // At most 4 sounds can play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

        // The tap sound is loaded only when the "SOUND" preference is set. Otherwise the pool
        // stays empty.
        if (PrefsUtil.getBoolean(getContext(), "SOUND"))
        {
            soundPool.load(getActivity(), R.raw.tap_me, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain every view id that the binding looks up, or binding fails.
        View view = inflater.inflate(R.layout.frag_webview2, container, false);

        ButterKnife.bind(this, view);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);

        // This must come after bind, because configureWebView uses the bound webView and
        // mProgressBar. The cast above assumes the host is an AppCompatActivity, and fails with
        // ClassCastException otherwise.
        configureWebView();

        // Picasso instance whose downloader sends the session cookies with image requests
        picasso = new Picasso.Builder(AppCore.getAppContext())
                .downloader(new OkHttpImageDownloader(AppCore.getAppContext()))
                .build();

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Releases the native sound resources. The pool cannot be used after this, so nothing may
        // play sounds once the fragment is destroyed.
        soundPool.release();

        super.onDestroy();
    }
}
