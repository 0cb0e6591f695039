/*
 * A TimerTask that shows a countdown in a TextView, one step per scheduled run, and swaps two
 * views' visibility when the count ends. The timer thread calls run, so every view change is
 * posted through Activity.runOnUiThread. The ticks counter is the only changing state.
 */
package app.selrira.utils;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {

    private int ticks;
    private TextView countView;
    private int duration;
    private TextView showView;
    private LinearLayout hideView;
    private Activity activity;

    public CountdownTask(Activity activity, TextView show_view, TextView count_view, LinearLayout hide_view, int duration) {
        this.activity = activity;
        showView = show_view;
        countView = count_view;
        hideView = hide_view;
        this.duration = duration;
    }

    private void onFinish() {
        activity.runOnUiThread(() -> {
            showView.setVisibility(View.VISIBLE);
            hideView.setVisibility(View.GONE);
        });
    }

    private void updateCounter() {
        // The remaining count is shown before ticks is incremented: with duration 3 the view reads
        // 3, 2, then 1, and the third run finishes the task, so 0 is never shown.
        activity.runOnUiThread(() -> countView.setText(String.valueOf(duration - ticks)));
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }

    @Override
    public void run() {
        updateCounter();
        ticks++;
        // This is an exact equality check, so a duration of 0 or less never matches and the task
        // keeps running until something else cancels it.
        if (ticks == duration) {
            onFinish();
            cancel();
        }
    }
}
