package v2.app.selrira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import v2.app.selrira.activity.AppBrowserActivity;
import v2.app.selrira.activity.LoginActivity;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.StartActivity;
import v2.app.selrira.activity.WebSurfEmailActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;
import v2.app.selrira.activity.WebSurfingActivity;
import v2.app.selrira.utils.shared.UrlBrowseActivity_OLD;

public class BrowserTest extends SiteTest {

    private AppBrowserActivity openBrowser(String url) {
        Intent intent = new Intent().putExtra("extra_url", url).putExtra("extra_show_burger", true);
        return Robolectric.buildActivity(AppBrowserActivity.class, intent).setup().get();
    }

    private String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void browserSignsInKeepsCookiesAndHandsTheReplyToTheScreen() throws Exception {
        AppBrowserActivity browser = openBrowser(site.url() + "/login.php");
        WebView web = browser.findViewById(R.id.browser_core);
        assertEquals(site.url() + "/login.php", shadowOf(web).getLastLoadedUrl());
        submitLogin(web, "alice", "alice-pass");
        assertEquals("alice", storage().getLogin());
        assertTrue(app.getSharedPreferences("file_cookies", 0).getString(AppConfig.getHost(), "").contains("login"));
        await("the site's redirect to reach the screen", browser::isFinishing);
    }

    @Test
    public void mailboxLettersOpenThePaidMailScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login.findViewById(R.id.internal_browser), "alice", "alice-pass");
        for (String letter : new String[]{"301", "302"}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            tap(main.findViewById(R.id.mailbox));
            Intent mailbox = shadowOf(main).getNextStartedActivity();
            WebView web = Robolectric.buildActivity(AppBrowserActivity.class, mailbox).setup().get().findViewById(R.id.browser_core);
            WebViewClient client = shadowOf(web).getWebViewClient();
            // The WebView fetches the page through its client, and a tap on a link asks the client again.
            WebResourceResponse page = client.shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl()));
            Matcher link = Pattern.compile("href=\"([^\"]*)\">Letter " + letter).matcher(
                    new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            client.shouldOverrideUrlLoading(web, link.group(1));
            Intent mail = nextStarted();
            assertEquals(WebSurfEmailActivity.class.getName(), mail.getComponent().getClassName());
            WebSurfEmailActivity screen = Robolectric.buildActivity(WebSurfEmailActivity.class, mail).setup().get();
            awaitPage(screen.findViewById(R.id.webView), visit(letter));
        }
    }

    @Test
    public void browserWithoutUrlOpensLoginPage() {
        AppBrowserActivity browser = Robolectric.buildActivity(AppBrowserActivity.class).setup().get();
        assertEquals(site.url() + AppConfig.loginPath, shadowOf((WebView) browser.findViewById(R.id.browser_core)).getLastLoadedUrl());
    }

    @Test
    public void browserSendsSiteUrlsToTheirScreens() {
        signIn("alice");
        AppBrowserActivity browser = openBrowser(site.url() + "/main.php");
        WebView web = browser.findViewById(R.id.browser_core);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldInterceptRequest(web, request(site.url() + "/surf.php?go=1"));
        assertEquals(WebSurfingActivity.class.getName(), started(browser));
        client.shouldInterceptRequest(web, request(site.url() + "/surf_social.php"));
        assertEquals(WebSurfSocialActivity.class.getName(), started(browser));
        client.shouldOverrideUrlLoading(web, site.url() + "/paid_mail.php?id=301");
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(WebSurfEmailActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(site.url() + "/paid_mail.php?id=301", mail.getStringExtra("extra_url"));
        client.shouldOverrideUrlLoading(web, site.url() + "/referals.php");
        assertEquals(site.url() + "/referals.php", shadowOf(web).getLastLoadedUrl());
        client.shouldInterceptRequest(web, request(site.url() + "/logout.php"));
        assertEquals(StartActivity.class.getName(), started(browser));
    }

    @Test
    public void browserFileChooserBackAndBurger() {
        AppBrowserActivity browser = openBrowser(site.url() + "/support.php");
        WebView web = browser.findViewById(R.id.browser_core);
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/report.png");
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        shadowOf(web).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.burger_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void oldUrlBrowserResolvesLinksThroughTheSite() {
        signIn("alice");
        Intent intent = new Intent().putExtra("extra_url", site.url() + "/mailbox.php");
        UrlBrowseActivity_OLD activity = Robolectric.buildActivity(UrlBrowseActivity_OLD.class, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(site.url() + "/mailbox.php", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, site.url() + "/mailbox.php?read=999");
        Intent mailbox = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppBrowserActivity.class.getName(), mailbox.getComponent().getClassName());
        assertEquals(site.url() + "/mailbox.php", mailbox.getStringExtra("extra_url"));
        client.shouldOverrideUrlLoading(web, site.url() + "/mailbox.php?read=301");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site.url() + "/mailbox.php?read=301", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, site.url() + "/surf_social.php");
        assertEquals(WebSurfSocialActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }
}
