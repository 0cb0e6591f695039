package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import v2.app.selrira.activity.AppBrowserActivity;
import v2.app.selrira.activity.BaseSurfActivity;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.WebSurfEmailActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;
import v2.app.selrira.activity.WebSurfingActivity;

public class SurfScreensTest extends SiteTest {

    @Before
    public void tourSeen() {
        signIn("alice");
        app.getSharedPreferences("preferences", 0).edit().putBoolean("INSTRUCTION_SERF", true).commit();
    }

    private WebSurfingActivity surfTo(String pageId) {
        WebSurfingActivity activity = Robolectric.buildActivity(WebSurfingActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        awaitPage(web, visit(pageId));
        pageStarted(web, visit(pageId));
        return activity;
    }

    @Test
    public void webSurfingVisitsSolvesCaptchaAndGetsNextTask() {
        WebSurfingActivity activity = surfTo("101");
        awaitVisible(activity, R.id.action_button);
        tap(activity.findViewById(R.id.action_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captcha_layout).getVisibility());
        activity.onTap(site.current("alice", "surf").rightX(), 10);
        awaitPage(activity.findViewById(R.id.web_view), visit("102"));
        assertEquals(12.55, site.account("alice").balance, 0.001);
        assertEquals("12.55", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void linksOnTaskPagesLoadOnceWithTheTaskHeaders() {
        WebView web = surfTo("101").findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, visit("101/about")));
        assertEquals(visit("101/about"), shadowOf(web).getLastLoadedUrl());
        WebView social = Robolectric.buildActivity(WebSurfSocialActivity.class).setup().get().findViewById(R.id.webView);
        awaitPage(social, visit("201"));
        assertTrue(shadowOf(social).getWebViewClient().shouldOverrideUrlLoading(social, visit("201/about")));
        assertEquals(visit("201/about"), shadowOf(social).getLastLoadedUrl());
    }

    /** The site's reply as the network thread hands it to the screen. */
    private static void reply(BaseSurfActivity activity, String url, String json) throws InterruptedException {
        Thread network = new Thread(() -> activity.onResult(json, url));
        network.start();
        network.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesWithoutAccountOrTaskKeepEachSurfScreen() throws Exception {
        String noTask = "{\"surf\":null,\"account\":{\"title\":\"9.99\",\"url\":\"9.99\"}}";
        WebSurfingActivity surfing = surfTo("101");
        reply(surfing, site.url() + "/surf.php?", "{\"surf\":{\"url\":\"" + visit("109") + "\",\"timer\":\"5\"}}");
        awaitPage(surfing.findViewById(R.id.web_view), visit("109"));
        reply(surfing, site.url() + "/surf.php?", noTask);
        assertEquals("9.99", AppCore.getBalance());

        WebSurfSocialActivity social = Robolectric.buildActivity(WebSurfSocialActivity.class).setup().get();
        awaitPage(social.findViewById(R.id.webView), visit("201"));
        reply(social, site.url() + "/surf_social.php", "{\"surf\":{\"url\":\"" + visit("209") + "\",\"timer\":\"5\"}}");
        awaitPage(social.findViewById(R.id.webView), visit("209"));
        reply(social, site.url() + "/surf_social.php", noTask.replace("9.99", "8.88"));
        assertEquals("8.88", AppCore.getBalance());

        Intent letter = new Intent().putExtra("extra_url", site.url() + "/paid_mail.php?id=301");
        WebSurfEmailActivity mail = Robolectric.buildActivity(WebSurfEmailActivity.class, letter).setup().get();
        awaitPage(mail.findViewById(R.id.webView), visit("301"));
        reply(mail, site.url() + "/paid_mail.php", "{\"surf\":{\"url\":\"" + visit("309") + "\",\"timer\":\"5\"}}");
        awaitPage(mail.findViewById(R.id.webView), visit("309"));
        reply(mail, site.url() + "/paid_mail.php", noTask.replace("9.99", "7.77"));
        assertEquals("7.77", AppCore.getBalance());
    }

    @Test
    public void shareFromTheSurfMenusCarriesTheAppId() {
        WebSurfingActivity surfing = surfTo("101");
        tap(surfing.findViewById(R.id.menu_layout));
        choose(2);
        assertTrue(shadowOf(surfing).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("?id=v2.app.selrira&"));
        WebSurfSocialActivity social = Robolectric.buildActivity(WebSurfSocialActivity.class).setup().get();
        tap(social.findViewById(R.id.btnMenu));
        choose(2);
        assertTrue(shadowOf(social).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("?id=v2.app.selrira&"));
    }

    @Test
    public void webSurfingRecaptchaAndPlainConfirmLeadToNextTasks() {
        site.account("alice").done.add("101");
        WebSurfingActivity activity = surfTo("102");
        WebView web = activity.findViewById(R.id.web_view);
        awaitVisible(activity, R.id.action_button);
        tap(activity.findViewById(R.id.action_button));
        awaitPage(web, visit("103"));
        pageStarted(web, visit("103"));
        awaitVisible(activity, R.id.action_button);
        tap(activity.findViewById(R.id.action_button));
        awaitPage(web, visit("104"));
        assertEquals(12.57, site.account("alice").balance, 0.001);
    }

    @Test
    public void wrongCaptchaIsAnsweredBySite() {
        WebSurfingActivity activity = surfTo("101");
        awaitVisible(activity, R.id.action_button);
        tap(activity.findViewById(R.id.action_button));
        activity.onTap((site.current("alice", "surf").rightX() + 50) % 150, 10);
        await("the site's answer", () -> "Wrong captcha".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12.5, site.account("alice").balance, 0.001);
    }

    @Test
    public void clickCountsOnlyOnItsUrl() {
        site.account("alice").done.add("101");
        site.account("alice").done.add("102");
        site.account("alice").done.add("103");
        site.account("alice").done.add("104");
        WebSurfingActivity activity = surfTo("105");
        WebView web = activity.findViewById(R.id.web_view);
        TextView message = activity.findViewById(R.id.message_text);
        await("the click's text", () -> "Open the news page".equals(message.getText().toString()));
        pageStarted(web, visit("105/contacts"));
        assertFalse(activity.isTimerRunning());
        pageStarted(web, visit("105/news/today"));
        assertTrue(activity.isTimerRunning());
        awaitVisible(activity, R.id.action_button);
    }

    @Test
    public void forbiddenPageDoesNotCountAsClick() {
        for (String id : new String[]{"101", "102", "103", "104", "105"}) site.account("alice").done.add(id);
        WebSurfingActivity activity = surfTo("106");
        WebView web = activity.findViewById(R.id.web_view);
        TextView message = activity.findViewById(R.id.message_text);
        await("the click's text", () -> "Open any other page".equals(message.getText().toString()));
        pageStarted(web, visit("106"));
        assertFalse(activity.isTimerRunning());
        pageStarted(web, visit("106/about"));
        assertTrue(activity.isTimerRunning());
    }

    @Test
    public void taskOfAnExpiredSessionGoesToSignIn() {
        storage().setSessionCookie("expired");
        WebSurfingActivity activity = Robolectric.buildActivity(WebSurfingActivity.class).setup().get();
        Intent next = nextStarted();
        assertEquals(AppBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(site.url() + "/account_data.php?social_connected=1", next.getStringExtra("extra_url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void socialSurfingConfirmsAndSkipsTasks() {
        WebSurfSocialActivity activity = Robolectric.buildActivity(WebSurfSocialActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        awaitPage(web, visit("201"));
        pageStarted(web, visit("201"));
        shadowOf(web).getWebViewClient().onPageFinished(web, visit("201"));
        awaitVisible(activity, R.id.error);
        assertEquals("Confirm", ((TextView) activity.findViewById(R.id.error)).getText().toString());
        tap(activity.findViewById(R.id.error));
        awaitPage(web, visit("202"));
        assertEquals(12.52, site.account("alice").balance, 0.001);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("My account\nBalance: 12.52", ((TextView) main.findViewById(R.id.main_balance)).getText().toString());
        tap(activity.findViewById(R.id.btnNext));
        awaitPage(web, visit("203"));
        assertTrue(site.account("alice").blocked.contains("202"));
    }

    /** Opens letter 301 and shows its captcha images with a tap on the retry text. */
    private WebSurfEmailActivity letterWithImages() {
        Intent intent = new Intent().putExtra("extra_url", site.url() + "/paid_mail.php?id=301");
        WebSurfEmailActivity activity = Robolectric.buildActivity(WebSurfEmailActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        awaitPage(web, visit("301"));
        pageStarted(web, visit("301"));
        awaitVisible(activity, R.id.text_retry);
        tap(activity.findViewById(R.id.text_retry));
        return activity;
    }

    @Test
    public void paidMailSolvesCaptchasThenReturnsToMailbox() {
        WebSurfEmailActivity activity = letterWithImages();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_images).getVisibility());
        activity.onTap(site.mail("301").rightX(), 20);
        awaitPage(web, visit("302"));
        pageStarted(web, visit("302"));
        awaitVisible(activity, R.id.text_retry);
        tap(activity.findViewById(R.id.text_retry));
        Intent mailbox = nextStarted();
        assertEquals(site.url() + "/mailbox.php", mailbox.getStringExtra("extra_url"));
        assertEquals(12.52, site.account("alice").balance, 0.001);
        assertTrue(site.account("alice").mailbox.isEmpty());
    }

    @Test
    public void paidMailTapOnALetterNoLongerInTheMailboxOpensTheMailbox() {
        WebSurfEmailActivity activity = letterWithImages();
        site.account("alice").mailbox.remove("301");
        activity.onTap(site.mail("301").rightX(), 20);
        Intent mailbox = nextStarted();
        assertEquals(AppBrowserActivity.class.getName(), mailbox.getComponent().getClassName());
        assertEquals(site.url() + "/mailbox.php", mailbox.getStringExtra("extra_url"));
    }
}
