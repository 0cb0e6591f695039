/*
 * A WebView that joins AndroidX nested scrolling, so an enclosing nested-scrolling parent can take
 * part of a vertical drag. For each single-pointer move, onTouchEvent first offers the delta to
 * the parent, then lets the WebView scroll. scrollByTouch then reports the leftover back to the
 * parent. nestedOffsetY and lastTouchY track how far the view itself moved on screen so deltas
 * stay consistent. The NestedScrollingChild methods forward to a NestedScrollingChildHelper.
 */
package v2.app.selrira.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedWebView extends WebView implements NestedScrollingChild {
    private int lastTouchY;

    /**
     * Reused output arrays for the dispatch calls; index 1 carries the vertical value.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    private NestedScrollingChildHelper childHelper;
    /**
     * Total distance the view moved in the window during the current gesture. It is added to each
     * copied event so the WebView sees coordinates as if the view had stayed put.
     */
    private int nestedOffsetY;

    private ScrollListener scrollListener;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet set) {
        this(context, set, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);

        // The helper must exist before setNestedScrollingEnabled, since that override delegates to
        // it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * The consumed part is estimated by clamping before the WebView handles the event. Example:
     * with scrollY 100, range 120 and dy 50, newY clamps to 120, so 20 is reported consumed and 30
     * unconsumed.
     */
    private boolean scrollByTouch(final MotionEvent event, final int dy) {
        final int oldY = getScrollY();
        int newY = oldY + dy;
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();

        if (newY < 0) {
            newY = 0;
        } else if (newY > range) {
            newY = range;
        }

        final boolean returnValue = super.onTouchEvent(event);

        final int scrolledDelta = newY - oldY;

        // scrollConsumed receives the view's window offset here. If the parent moved the view, the
        // event, total offset and last touch Y shift by that amount so the next delta starts from
        // the new position.
        if (dispatchNestedScroll(0, scrolledDelta, 0, dy - scrolledDelta, scrollConsumed)) {
            event.offsetLocation(0, scrollConsumed[1]);
            nestedOffsetY += scrollConsumed[1];
            lastTouchY -= scrollConsumed[1];
        }

        return returnValue;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Total content height in pixels, not the visible height.
     */
    public int getPageHeight() {
        return computeVerticalScrollRange();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Only the size of the change is reported, so scrolling from 200 to 150 or from 150 to
            // 200 both report 50.
            scrollListener.onScrolled(Math.abs(oldt - t));
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Multi-touch input such as pinch zoom goes straight to the WebView, with no nested
        // dispatch or offset tracking.
        if (event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        } else {
            boolean returnValue = false;

            // Works on a copy so offsets never alter the caller's event. The copy is recycled
            // before returning.
            final MotionEvent trackedEvent = MotionEvent.obtain(event);
            final int action = MotionEventCompat.getActionMasked(trackedEvent);

            if (action == MotionEvent.ACTION_DOWN) {
                nestedOffsetY = 0;
            }

            // Read before the offset is applied, so lastTouchY stays in the view's own
            // coordinates.
            final int eventY = (int) trackedEvent.getY();
            trackedEvent.offsetLocation(0, nestedOffsetY);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    returnValue = super.onTouchEvent(trackedEvent);

                    lastTouchY = eventY;
                    // start NestedScroll
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moves up, which scrolls the content down.
                    int deltaY = lastTouchY - eventY;
                    // NestedPreScroll
                    if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                        // scrollOffset receives what the parent consumed, and scrollConsumed
                        // receives the view's window offset. If the finger moves up 30 px and the
                        // parent takes 20, deltaY drops to 10 for the WebView.
                        deltaY -= scrollOffset[1];
                        lastTouchY = eventY - scrollConsumed[1];
                        trackedEvent.offsetLocation(0, scrollConsumed[1]);
                        nestedOffsetY += scrollConsumed[1];
                    }
                    returnValue = scrollByTouch(trackedEvent, deltaY);
                    break;
                // Pointer events always carry at least two pointers and were already routed to
                // super above, so these cases do nothing.
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The WebView still gets the release so its own gesture handling completes
                    // before the nested scroll ends.
                    returnValue = super.onTouchEvent(trackedEvent);
                    // end NestedScroll
                    stopNestedScroll();
                    break;
                default:
                    break;
            }
            trackedEvent.recycle();
            return returnValue;
        }
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    public void setScrollListener(final ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    /**
     * Receives the absolute vertical distance of each scroll change.
     */
    public interface ScrollListener {
        void onScrolled(final int dy);
    }
}
