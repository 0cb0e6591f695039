/*
 * Base for the app's screens. It keeps AppCore's current activity in step with resume and pause.
 * It also offers helpers that start another screen, open a URL in the in-app browser with its
 * close button shown, or open a URL in the email screen.
 */
package v2.app.selrira.activity;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import v2.app.selrira.AppCore;

public class BaseActivity extends AppCompatActivity {

    protected void openActivity(final Class activityName) {
        Intent intent = new Intent(this, activityName);
        startActivity(intent);
        finish();
    }

    protected void openActivityAndFinish(final Class activityName) {
        openActivity(activityName);
        finish();
    }

    /**
     * Unlike the other helpers, this one leaves the current activity open beneath the browser.
     */
    protected void openInBrowser(String url) {
        Intent intent = new Intent(this, AppBrowserActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_show_burger", true);

        startActivity(intent);
    }

    protected void openEmail(String url) {
        Intent intent = new Intent(this, WebSurfEmailActivity.class);
        intent.putExtra("extra_url", url);

        startActivity(intent);
        onBackPressed();
        finish();
    }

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
}
