package app.selrira.web.login;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.selrira.web.browser.AppBrowser;

/**
 * The sign-in page's WebView: the in-app browser with a LoginWebClient.
 */
public class LoginBrowser extends AppBrowser {
    public LoginBrowser(Context context) {
        super(context);
    }

    public LoginBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initBrowser(Activity activity, LoginWebClient.LoginListener listener, boolean passThrough) {
        init(new LoginWebClient(activity, this, listener, passThrough));
    }
}
