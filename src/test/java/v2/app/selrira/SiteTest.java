package v2.app.selrira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.AppStorage;
import app.selrira.webview.MessageRouter;
import standin.SurfSite;

/**
 * Runs the app against a fresh stand-in site, reached through the app's own test-server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected SurfSite site;
    protected AppCore app;

    @Before
    public void startSite() throws Exception {
        site = new SurfSite().start();
        app = (AppCore) RuntimeEnvironment.getApplication();
        Field storage = AppCore.class.getDeclaredField("storage");
        storage.setAccessible(true);
        storage.set(null, null);
        AppCore.setCallback(null);
        MessageRouter.lastJson = null;
        PrefsUtil.putBoolean(app, "TEST_SERVER_ENABLED", true);
        PrefsUtil.putString(app, "TEST_SERVER_URL", site.url());
        app.onCreate();
        // A device that has been up for a while, whose balance is older than 10 s.
        AppCore.setBalance("");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @After
    public void stopSite() {
        AppCore.stopWorker();
        site.stop();
    }

    protected AppStorage storage() {
        return AppCore.getStorage();
    }

    /** Signs the account in at the site and stores the session as the login screen does. */
    protected void signIn(String login) {
        storage().setSessionCookie(site.signIn(login));
        storage().setLogin(login);
    }

    /** Runs the main looper until the condition holds; the app's network calls run on their own threads. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        await("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A request as the WebView hands it to its client. */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "text/html");
                return headers;
            }
        };
    }

    /** Plays the WebView's part in a sign-in: the page script hands over the form, then it is posted. */
    protected WebResourceResponse submitLogin(WebView browser, String login, String password) throws Exception {
        Object bridge = shadowOf(browser).getJavascriptInterface("HTMLOUT");
        Method process = bridge.getClass().getMethod("processFormData2", String.class, String.class, String.class);
        process.setAccessible(true);
        process.invoke(bridge, "", "login", "login=" + login + "&password=" + password);
        return shadowOf(browser).getWebViewClient().shouldInterceptRequest(browser, request(site.url() + "/cgi-bin/auth.cgi"));
    }

    /** Whether the activity shows a text anywhere on its window, overlays included. */
    protected static boolean shows(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), textView(text)) != null;
    }

    protected static java.util.function.Predicate<android.view.View> textView(String text) {
        return view -> view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText());
    }

    /** The first view in the tree below view that the test accepts, or null. */
    protected static android.view.View find(android.view.View view, java.util.function.Predicate<android.view.View> test) {
        if (test.test(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected String visit(String pageId) {
        return site.url() + "/visit/" + pageId;
    }

    protected static void awaitPage(WebView web, String url) {
        await(url, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    /** Plays the WebView's part: the page starts loading. */
    protected static void pageStarted(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the task's page, then plays its start. */
    protected static void startPage(WebView web, String url) {
        awaitPage(web, url);
        pageStarted(web, url);
    }

    /** A tap, and the 200 ms the app lets its click animation play. */
    protected static void tap(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    protected static void awaitVisible(android.app.Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        await("view " + id, () -> view.getVisibility() == android.view.View.VISIBLE);
    }

    /** Picks an item of the dialog on screen. */
    protected static void choose(int item) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
