package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.selrira.utils.PrefsUtil;
import app.selrira.utils.ResultHandler;
import app.selrira.utils.network.AppLogger;
import app.selrira.webview.MessageRouter;
import net.lorralin.Http2Handler;
import okio.Buffer;
import v2.app.selrira.activity.LogActivity;
import v2.app.selrira.activity.LoginActivity;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.TestActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;
import v2.app.selrira.notification.MyFirebaseMessagingService;

public class PushAndToolsTest extends SiteTest {

    /** Delivers a push as the push service does: an intent to the app's messaging service. */
    private void deliver(String action, Bundle extras) {
        Intent intent = new Intent(action).putExtras(extras);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void deliverData(String type, String url, String title) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("url", url);
        data.putString("title", title);
        data.putString("text", "A paid letter is waiting");
        deliver(FirebaseMessagingService.MESSAGING_EVENT, data);
    }

    @Test
    public void dataPushPostsNotificationThatOpensTheMainScreen() {
        deliverData("read_letter", site.url() + "/mailbox.php?read=301", "New letter");
        deliverData("news", site.url() + "/novosti", "News");
        // The one notification on screen opens what the newest message shows.
        Notification notification = notifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("news", open.getStringExtra("NOTIFICATION"));
        assertEquals(site.url() + "/novosti", open.getStringExtra("URL"));
    }

    @Test
    public void testServerPushSwitchesTheSettingWithoutNotification() {
        Bundle on = new Bundle();
        on.putString("type", "test_server");
        on.putString("mode", "1");
        on.putString("url", "http://127.0.0.1:9");
        deliver(FirebaseMessagingService.MESSAGING_EVENT, on);
        assertTrue(PrefsUtil.getBoolean(app, "TEST_SERVER"));
        assertEquals("http://127.0.0.1:9", PrefsUtil.getString(app, "TEST_SERVER_URL"));
        Bundle off = new Bundle();
        off.putString("type", "test_server");
        off.putString("mode", "0");
        deliver(FirebaseMessagingService.MESSAGING_EVENT, off);
        assertFalse(PrefsUtil.getBoolean(app, "TEST_SERVER"));
        assertFalse(PrefsUtil.getBoolean(app, "TEST_SERVER_ENABLED"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationPushPostsPlainNotification() {
        Bundle message = new Bundle();
        message.putString("notification_title", "News");
        message.putString("notification_body", "Read the news");
        deliver(FirebaseMessagingService.MESSAGING_EVENT, message);
        Notification notification = notifications().get(0);
        assertEquals("Read the news", shadowOf(notification).getContentText().toString());
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION"));
    }

    @Test
    public void newTokenIsStoredAndSentToTheSite() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login.findViewById(R.id.internal_browser), "alice", "alice-pass");
        Bundle token = new Bundle();
        token.putString("token", "push-token-1");
        deliver(FirebaseMessagingService.NEW_TOKEN, token);
        assertEquals("push-token-1", storage().getValue("firebase_id_token"));
        await("the site to get the token", () -> "push-token-1".equals(site.account("alice").pushToken));
    }

    @Test
    public void logViewerListsNewestFirstAndShowsTappedLine() {
        AppLogger.logLine("[first] error");
        AppLogger.writeLine(app, "[second] pageStarted");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = log.getListView();
        await("the log lines", () -> list.getAdapter().getCount() == 2);
        assertEquals("[second] pageStarted", list.getAdapter().getItem(0));
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[first] error", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void testBrowserAsksForLocationAndPassesTheAnswer() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("http://surfmirror.example/", shadowOf(web).getLastLoadedUrl());
        boolean[] answer = new boolean[2];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            answer[0] = true;
            answer[1] = allow;
        };
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://surfmirror.example", callback);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(answer[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answer[0] && answer[1]);
    }

    @Test
    public void routerOpensScreensWithoutCallbackAndHandsMessagesToOne() {
        MessageRouter.routeMessage("{\"redirect\":\"/main.php\"}", site.url() + "/cgi-bin/auth.cgi");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        MessageRouter.routeMessage("{\"surf\":{}}", site.url() + "/surf_social.php");
        assertEquals(WebSurfSocialActivity.class.getName(), nextStarted().getComponent().getClassName());
        String[] got = new String[2];
        AppCore.setCallback(new ResultHandler((json, fromUrl) -> {
            got[0] = json;
            got[1] = fromUrl;
        }));
        MessageRouter.routeMessage("{\"show_message\":{}}", "/surf.php?");
        await("the callback", () -> got[0] != null);
        assertEquals("/surf.php?", got[1]);
        assertEquals("{\"show_message\":{}}", MessageRouter.lastJson);
    }

    @Test
    public void http2NoOpAcceptsAndDiscards() throws Exception {
        Buffer frame = new Buffer().writeUtf8("0123456789");
        assertTrue(Http2Handler.NO_OP.onData(3, frame, 4, false));
        assertEquals("456789", frame.readUtf8());
        assertTrue(Http2Handler.NO_OP.onRequest(3, null));
        assertTrue(Http2Handler.NO_OP.onHeaders(3, null, true));
    }
}
