/*
 * Stand-in for the onboarding library me.toptas.fancyshowcase, which no registry reachable here
 * serves. A showcase is an overlay put on the activity's content view: the title in its text
 * style, or a layout inflated for the caller, over a dimmed screen. Only what the app calls.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView {

    /** Hands the caller the view inflated from the custom layout. */
    public interface OnViewInflateListener {
        void onViewInflated(View view);
    }

    interface DismissListener {
        void onDismissed(FancyShowCaseView view);
    }

    private final Builder options;
    private FocusOverlay overlay;
    DismissListener dismissListener;

    private FancyShowCaseView(Builder builder) {
        options = builder;
    }

    public void show() {
        ViewGroup root = options.activity.findViewById(android.R.id.content);
        overlay = new FocusOverlay(options.activity);
        overlay.setClickable(true);
        if (options.customLayout != 0) {
            View content = LayoutInflater.from(options.activity).inflate(options.customLayout, overlay, false);
            overlay.addView(content);
            if (options.inflateListener != null) {
                options.inflateListener.onViewInflated(content);
            }
        } else if (options.title != null) {
            TextView titleView = new TextView(options.activity);
            if (options.titleStyle != 0) {
                titleView.setTextAppearance(options.titleStyle);
            }
            titleView.setText(options.title);
            overlay.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, options.titleGravity));
        }
        if (options.closeOnTouch) {
            overlay.setOnClickListener(v -> hide());
        }
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the overlay and tells the queue that this one is done. */
    public void hide() {
        removeView();
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }

    void removeView() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    /** Dims the screen but for the focused view, cut out in the focus shape. */
    private class FocusOverlay extends FrameLayout {
        private final Paint dim = new Paint();
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

        FocusOverlay(Activity activity) {
            super(activity);
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dim.setColor(Color.argb(0xB0, 0, 0, 0));
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
            if (options.focusView == null || options.focusView.getWidth() == 0) return;
            int[] at = new int[2];
            int[] own = new int[2];
            options.focusView.getLocationInWindow(at);
            getLocationInWindow(own);
            RectF focus = new RectF(at[0] - own[0], at[1] - own[1],
                    at[0] - own[0] + options.focusView.getWidth(), at[1] - own[1] + options.focusView.getHeight());
            if (options.focusShape == FocusShape.CIRCLE) {
                canvas.drawCircle(focus.centerX(), focus.centerY(), Math.max(focus.width(), focus.height()) / 2, clear);
            } else {
                canvas.drawRoundRect(focus, options.roundRectRadius, options.roundRectRadius, clear);
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        private View focusView;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private int roundRectRadius;
        private int customLayout;
        private OnViewInflateListener inflateListener;
        private String title;
        private int titleStyle;
        private int titleGravity = Gravity.CENTER;
        private boolean closeOnTouch = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            focusShape = shape;
            return this;
        }

        public Builder roundRectRadius(int radius) {
            roundRectRadius = radius;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customLayout = layoutResource;
            inflateListener = listener;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            titleStyle = style;
            titleGravity = gravity;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
