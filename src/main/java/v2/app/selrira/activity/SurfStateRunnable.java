/*
 * Marks the current step of the WebSurfingActivity progress indicator as uploaded or not, and
 * shows the retry button once the indicator reports all steps completed.
 */
package v2.app.selrira.activity;

class SurfStateRunnable implements Runnable {
    final WebSurfingActivity activity;
    final boolean uploaded;

    SurfStateRunnable(WebSurfingActivity activity, boolean uploaded) {
        this.activity = activity;
        this.uploaded = uploaded;
    }

    @Override
    public void run() {
        this.activity.progressIndicator.markCurrent(this.uploaded);
        if (this.activity.progressIndicator.isAllCompleted()) {
            this.activity.showRetryButton();
        }
    }
}
