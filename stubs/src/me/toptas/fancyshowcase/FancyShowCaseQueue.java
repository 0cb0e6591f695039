/*
 * Stand-in for the onboarding library me.toptas.fancyshowcase, which no registry reachable here
 * serves: shows its showcases one after another and reports when the last one is dismissed.
 */
package me.toptas.fancyshowcase;

import java.util.LinkedList;
import java.util.Queue;

public class FancyShowCaseQueue {

    public interface OnCompleteListener {
        void onComplete();
    }

    private final Queue<FancyShowCaseView> queue = new LinkedList<>();
    private FancyShowCaseView current;
    private OnCompleteListener completeListener;

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        queue.add(view);
        return this;
    }

    public void setCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    public void show() {
        current = queue.poll();
        if (current == null) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }
        current.dismissListener = view -> show();
        current.show();
    }

    /** Removes the showcase on screen and drops the rest of the queue. */
    public void cancel(boolean hideCurrent) {
        if (hideCurrent && current != null) {
            current.removeView();
        }
        current = null;
        queue.clear();
    }
}
