package v2.app.selrira.activity;

class SurfStateRunnable implements Runnable {
    final WebSurfingActivity activity;
    final boolean flag;

    SurfStateRunnable(WebSurfingActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void run() {
        this.activity.progressIndicator.markCurrent(this.flag);
        if (this.activity.progressIndicator.isAllCompleted()) {
            this.activity.showRetryButton();
        }
    }
}
