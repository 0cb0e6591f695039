package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.selrira.utils.PrefsUtil;


import v2.app.selrira.activity.AppBrowserActivity;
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
    @Config(qualifiers = "pt-rBR")
    public void startAsksForTheLoginPageInTheDeviceLanguage() {
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("/login.php?lang=pt", AppConfig.loginPath);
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
    public void signInAfterLogoutInTheBrowserOpensMainOfTheNewAccount() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(first.findViewById(R.id.internal_browser), "alice", "alice-pass");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        Intent mailbox = new Intent().putExtra("extra_url", site.url() + "/mailbox.php");
        AppBrowserActivity browser = Robolectric.buildActivity(AppBrowserActivity.class, mailbox).setup().get();
        WebView web = browser.findViewById(R.id.browser_core);
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(site.url() + "/logout.php"));
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(second.findViewById(R.id.internal_browser), "bob", "bob-pass");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView balance = main.findViewById(R.id.main_balance);
        await("bob's balance", () -> balance.getText().toString().endsWith("Balance: 0.00"));
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebResourceResponse page = submitLogin(activity.findViewById(R.id.internal_browser), "alice", "wrong");
        assertEquals("text/html", page.getMimeType());
        assertEquals("", storage().getLogin());
        assertEquals("", storage().getSessionCookie());
    }

    @Test
    public void loginHintsReloadAndBack() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.internal_browser);
        android.view.View hint = find(activity.getWindow().getDecorView(), textView("Sign in with your login and password"));
        ((android.view.View) hint.getParent()).performClick();
        assertTrue(PrefsUtil.getBoolean(app, "INSTRUCTION_AUTH"));
        assertFalse(shows(activity, "Sign in with your login and password"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site.url() + "/reg.php");
        assertTrue(shows(activity, "Fill in the form to register"));

        activity.findViewById(R.id.reload_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
