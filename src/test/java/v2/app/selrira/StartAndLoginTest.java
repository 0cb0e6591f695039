package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;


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

    @Test
    public void signInStoresSessionAndOpensMain() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.internal_browser)).getLastLoadedUrl()
                .startsWith(site.url() + "/login.php"));
        submitLogin(activity.findViewById(R.id.internal_browser), "alice", "alice-pass");
        assertEquals("alice", storage().getLogin());
        assertTrue(storage().getSessionCookie().length() > 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebResourceResponse page = submitLogin(activity.findViewById(R.id.internal_browser), "alice", "wrong");
        assertEquals("text/html", page.getMimeType());
        assertEquals("", storage().getLogin());
        assertEquals("", storage().getSessionCookie());
    }
}
