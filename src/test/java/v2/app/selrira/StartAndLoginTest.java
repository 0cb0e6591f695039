package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.selrira.web.login.LoginBrowser;
import v2.app.selrira.activity.LoginActivity;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.StartActivity;

public class StartAndLoginTest extends SiteTest {

    @Test
    public void startWithoutSessionOpensLogin() {
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void startWithSessionOpensMainWithUnreadCount() {
        signIn("alice");
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("extra_post_count", -1));
    }

    /** Plays the WebView's part: the page script hands over the form, then the form is posted. */
    private WebResourceResponse submitLogin(LoginActivity activity, String login, String password) throws Exception {
        LoginBrowser browser = activity.findViewById(R.id.internal_browser);
        ShadowWebView shadow = shadowOf((WebView) browser);
        Object bridge = shadow.getJavascriptInterface("HTMLOUT");
        Method process = bridge.getClass().getMethod("processFormData2", String.class, String.class, String.class);
        process.setAccessible(true);
        process.invoke(bridge, "", "login", "login=" + login + "&password=" + password);
        String url = site.url() + "/cgi-bin/auth.cgi";
        return shadow.getWebViewClient().shouldInterceptRequest(browser, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "text/html");
                return headers;
            }
        });
    }

    @Test
    public void signInStoresSessionAndOpensMain() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.internal_browser)).getLastLoadedUrl()
                .startsWith(site.url() + "/login.php"));
        submitLogin(activity, "alice", "alice-pass");
        assertEquals("alice", storage().getLogin());
        assertTrue(storage().getSessionCookie().length() > 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebResourceResponse page = submitLogin(activity, "alice", "wrong");
        assertEquals("text/html", page.getMimeType());
        assertEquals("", storage().getLogin());
        assertEquals("", storage().getSessionCookie());
    }
}
