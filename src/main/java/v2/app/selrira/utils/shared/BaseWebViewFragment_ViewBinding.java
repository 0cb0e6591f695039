/*
 * Connects the views of a BaseWebViewFragment layout to the fragment's fields and clears them
 * again. The constructor looks up each id in the inflated view and assigns it, and unbind() sets
 * every field back to null. ButterKnife.bind in the fragment finds this class by its name and
 * builds it with the fragment and its root view.
 */
package v2.app.selrira.utils.shared;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.appbar.AppBarLayout;

import v2.app.selrira.R;

public class BaseWebViewFragment_ViewBinding implements Unbinder
{
    /**
     * Non-null only while the bindings are live. unbind() sets it to null, so a second unbind can
     * be detected.
     */
    private BaseWebViewFragment target;

    /**
     * Assigns the fragment's fields directly, which works because they are package-private or
     * public and this class is in the same package. Any renamed field or removed layout id must be
     * changed here too.
     */
    public BaseWebViewFragment_ViewBinding(BaseWebViewFragment target, View source)
    {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing from source or the view has a
        // different type. The quoted field text is used in that error message. One missing view
        // stops the whole binding.
        target.mTaskTextView = Utils.findRequiredViewAsType(source, R.id.task_text_view, "field 'mTaskTextView'", TextView.class);
        target.mRubBalanceTextView = Utils.findRequiredViewAsType(source, R.id.rub_balance_text_view, "field 'mRubBalanceTextView'", TextView.class);
        target.mCreditBalanceTextView = Utils.findRequiredViewAsType(source, R.id.creditBalanceTextView, "field 'mCreditBalanceTextView'", TextView.class);
        target.mCounterTextView = Utils.findRequiredViewAsType(source, R.id.counterTextView, "field 'mCounterTextView'", TextView.class);
        target.mTimeForWorkTextView = Utils.findRequiredViewAsType(source, R.id.time_for_work_text_view, "field 'mTimeForWorkTextView'", TextView.class);
        target.mTaskNumberTextView = Utils.findRequiredViewAsType(source, R.id.task_number_text_view, "field 'mTaskNumberTextView'", TextView.class);
        target.mYouEarnTextView = Utils.findRequiredViewAsType(source, R.id.you_will_earn_text_view, "field 'mYouEarnTextView'", TextView.class);
        target.mLastActionTextView = Utils.findRequiredViewAsType(source, R.id.last_action_text_view, "field 'mLastActionTextView'", TextView.class);
        target.mTaskPriceTextView = Utils.findRequiredViewAsType(source, R.id.task_price_text_view, "field 'mTaskPriceTextView'", TextView.class);
        target.mBigCaptchaImageView = Utils.findRequiredViewAsType(source, R.id.bigCaptchaImageView, "field 'mBigCaptchaImageView'", ImageView.class);
        target.mSmallCaptchaImageView = Utils.findRequiredViewAsType(source, R.id.smallCaptchaImageView, "field 'mSmallCaptchaImageView'", ImageView.class);
        target.mTimerLayout = Utils.findRequiredViewAsType(source, R.id.time_for_work_cardView, "field 'mTimerLayout'", LinearLayout.class);
        target.mCaptchaLayout = Utils.findRequiredViewAsType(source, R.id.captchaLayout, "field 'mCaptchaLayout'", LinearLayout.class);
        target.mLastActionCardView = Utils.findRequiredViewAsType(source, R.id.last_action_card_view, "field 'mLastActionCardView'", CardView.class);
        target.mButtonsCardView = Utils.findRequiredViewAsType(source, R.id.button_buttons_view, "field 'mButtonsCardView'", CardView.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
        // webView and mProgressBar are set here, before onCreateView calls configureWebView, which
        // needs both.
        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", DonutProgress.class);
        target.mConfirmButton = Utils.findRequiredViewAsType(source, R.id.static_confirm_button, "field 'mConfirmButton'", Button.class);
        target.mLastActionFrameLayout = Utils.findRequiredViewAsType(source, R.id.last_action_frame_layout, "field 'mLastActionFrameLayout'", FrameLayout.class);
        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
        target.mMenuImageView = Utils.findRequiredViewAsType(source, R.id.menuImageView, "field 'mMenuImageView'", ImageView.class);
    }

    /**
     * Every field set in the constructor is nulled here, so the fragment no longer holds views
     * once they are gone. Code that runs later, such as a posted loadUrlWithHeaders, would then
     * find webView null.
     */
    @Override
    public void unbind()
    {
        BaseWebViewFragment target = this.target;
        // A second call throws IllegalStateException instead of silently clearing fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTaskTextView = null;
        target.mRubBalanceTextView = null;
        target.mCreditBalanceTextView = null;
        target.mCounterTextView = null;
        target.mTimeForWorkTextView = null;
        target.mTaskNumberTextView = null;
        target.mYouEarnTextView = null;
        target.mLastActionTextView = null;
        target.mTaskPriceTextView = null;
        target.mBigCaptchaImageView = null;
        target.mSmallCaptchaImageView = null;
        target.mTimerLayout = null;
        target.mCaptchaLayout = null;
        target.mLastActionCardView = null;
        target.mButtonsCardView = null;
        target.appBarLayout = null;
        target.webView = null;
        target.mProgressBar = null;
        target.mConfirmButton = null;
        target.mLastActionFrameLayout = null;
        target.mToolBar = null;
        target.mMenuImageView = null;
    }
}
