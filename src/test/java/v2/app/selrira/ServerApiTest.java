package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import app.selrira.utils.ResultHandler;
import app.selrira.utils.model.RedirectResponse;
import app.selrira.utils.model.SurfResponse;
import app.selrira.utils.network.ServerApi;

public class ServerApiTest extends SiteTest {

    @Test
    public void surfTaskKeepsItsQueryAndClickTimesThroughSavedState() throws InterruptedException {
        SurfResponse task = new com.google.gson.Gson().fromJson("{\"surf\":{\"url\":\"" + visit("101") + "\",\"query\":\"cats\"}}", SurfResponse.class);
        task.startNewClick();
        Thread.sleep(1100);
        task.finishLastClick();
        android.os.Bundle state = new android.os.Bundle();
        state.putParcelable("extra_task_surfing", task);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle restored = parcel.readBundle(SurfResponse.class.getClassLoader());
        SurfResponse back = restored.getParcelable("extra_task_surfing");
        assertEquals("cats", back.getSurf().getQuery());
        assertEquals(1, back.getUserClicks().get(0).getPeriodSeconds());
    }

    @Test
    public void mailboxCountIsTheSignedInAccountsOrMinusOne() {
        assertEquals(-1, ServerApi.getMailboxCount());
        signIn("alice");
        assertEquals(2, ServerApi.getMailboxCount());
        site.stop();
        assertEquals(-1, ServerApi.getMailboxCount());
    }

    @Test
    public void surfReplyIsDecryptedAndRoutedToTheRegisteredCallback() {
        signIn("alice");
        String[] got = new String[2];
        AppCore.setCallback(new ResultHandler((json, fromUrl) -> {
            got[0] = json;
            got[1] = fromUrl;
        }));
        ServerApi.loadNextSurf("");
        await("the routed reply", () -> got[0] != null);
        assertTrue(got[1].startsWith(site.url() + "/surf.php?"));
        assertTrue(got[0].contains("\"page_id\":\"101\""));
    }

    @Test
    public void returnedRepliesAreTasksOrRedirects() {
        signIn("alice");
        SurfResponse mail = (SurfResponse) ServerApi.fetchUrlWithReferer(site.url() + "/paid_mail.php?id=301");
        assertEquals("301", mail.getSurf().getPageId());
        assertNull(mail.getSurf().getCurrentClick());
        RedirectResponse missing = (RedirectResponse) ServerApi.fetchUrlWithReferer(site.url() + "/paid_mail.php?id=999");
        assertEquals(site.url() + "/mailbox.php", missing.getRedirect());
    }

    @Test
    public void replyForAnotherAccountsKeyIsNotReadAsData() {
        signIn("alice");
        storage().setLogin("bob");
        assertNull(ServerApi.fetchSocial());
    }

    @Test
    public void urlRulesOfTheTasks() {
        assertTrue(ServerApi.urlMatches("https://www.news.example/today/", "http://news.example/today"));
        assertTrue(ServerApi.urlMatches("http://news.example/a/b?c=1", "news.example/a/*"));
        assertFalse(ServerApi.urlMatches("http://news.example/b", "news.example/a/*"));
        assertFalse(ServerApi.urlMatches("http://news.example/b", null));
        assertTrue(ServerApi.containsUrl(Arrays.asList("http://x.example/1", "http://news.example/a/2"), "news.example/a/*"));
        assertTrue(ServerApi.isSameHost("https://www.launcher.taskhost.example/run", "launcher.taskhost.example"));
        assertFalse(ServerApi.isSameHost("https://other.example/", "launcher.taskhost.example"));
        assertFalse(ServerApi.isForbidden("http://shop.example/", "shop.example, shop.example/cart"));
        assertTrue(ServerApi.isForbidden("http://shop.example/item/1", "shop.example, shop.example/cart"));
        assertFalse(ServerApi.isForbidden("http://shop.example/", null));
    }
}
