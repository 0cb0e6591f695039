package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.selrira.utils.PrefsUtil;
import v2.app.selrira.activity.LoginActivity;
import v2.app.selrira.activity.WebSurfingActivity;

public class SurfExtrasTest extends SiteTest {

    @Before
    public void signedIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login.findViewById(R.id.internal_browser), "alice", "alice-pass");
        shadowOf(app).clearNextStartedActivities();
    }

    private void skipTo(int pageId) {
        for (int id = 101; id < pageId; id++) site.account("alice").done.add(String.valueOf(id));
    }

    private WebSurfingActivity surf(boolean tourSeen) {
        PrefsUtil.putBoolean(app, "INSTRUCTION_SERF", tourSeen);
        return Robolectric.buildActivity(WebSurfingActivity.class).setup().get();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenshotTaskUploadsLinkThenConfirms() {
        skipTo(104);
        WebSurfingActivity activity = surf(true);
        startPage(activity.findViewById(R.id.web_view), visit("104"));
        awaitVisible(activity, R.id.floating_button_menu);
        tap(activity.findViewById(R.id.fab_link));
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class::isInstance)).setText("https://img.example/shot.png");
        press(DialogInterface.BUTTON_POSITIVE);
        await("the site to take the link", () -> site.account("alice").screenshots == 1);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(activity.findViewById(R.id.fab_gallery));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/7");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        await("the site to take the picture", () -> site.account("alice").screenshots == 2);
        awaitVisible(activity, R.id.action_button);
        tap(activity.findViewById(R.id.action_button));
        await("the next task", () -> site.account("alice").done.contains("104"));
    }

    @Test
    public void tourReportWithScreenshotAndBlock() {
        WebSurfingActivity activity = surf(false);
        TextView tourText = activity.findViewById(R.id.text);
        assertEquals("Next task", tourText.getText().toString());
        tap(activity.findViewById(R.id.got_it_text));
        assertTrue(PrefsUtil.getBoolean(app, "INSTRUCTION_SERF"));
        startPage(activity.findViewById(R.id.web_view), visit("101"));

        tap(activity.findViewById(R.id.screenshot_layout));
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.screenshot_description)).setText("The site does not open");
        press(DialogInterface.BUTTON_POSITIVE);
        await("the report", () -> site.account("alice").reports.size() == 1);
        assertEquals("101: The site does not open", site.account("alice").reports.get(0));

        tap(activity.findViewById(R.id.block_layout));
        WebView web = activity.findViewById(R.id.web_view);
        await("the next task", () -> visit("102").equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(site.account("alice").blocked.contains("101"));
    }

    @Test
    public void runAppTaskOpensTheAppWhenInstalled() {
        skipTo(107);
        WebSurfingActivity activity = surf(true);
        awaitVisible(activity, R.id.open_app_button);
        tap(activity.findViewById(R.id.open_app_button));
        assertEquals("Telegram is not installed", ShadowToast.getTextOfLatestToast());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(app.getPackageManager()).installPackage(telegram);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(telegram.packageName);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = telegram.packageName;
            activityInfo.name = "org.telegram.ui.LaunchActivity";
        }});
        tap(activity.findViewById(R.id.open_app_button));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.telegram.messenger", opened.getPackage());
        assertEquals("tg://resolve?domain=surf", opened.getDataString());
    }

    @Test
    public void pageAsksForLocationOnlyThroughTheAppPermission() {
        WebSurfingActivity activity = surf(true);
        WebView web = activity.findViewById(R.id.web_view);
        java.util.List<Boolean> answers = new java.util.ArrayList<>();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(site.url(), (origin, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        String[] location = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, location[0]);
        activity.onRequestPermissionsResult(1, location, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(java.util.Arrays.asList(false), answers);
    }

    @Test
    public void previewAndTimerDialogsShowTheTaskPages() {
        skipTo(108);
        // The preview opens on a device where the browser has saved no cookies for the site.
        app.getSharedPreferences("file_cookies", 0).edit().clear().commit();
        WebSurfingActivity activity = surf(true);
        startPage(activity.findViewById(R.id.web_view), visit("108"));
        awaitVisible(activity, R.id.open_site_button);
        tap(activity.findViewById(R.id.open_site_button));
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(site.url() + "/instructions/108", shadowOf((WebView) preview.findViewById(R.id.web_view)).getLastLoadedUrl());
        preview.dismiss();

        TextView message = activity.findViewById(R.id.message_text);
        await("the click", () -> "Open the offer".equals(message.getText().toString()));
        WebView web = activity.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, visit("108/offer")));
        Dialog timer = ShadowDialog.getLatestDialog();
        assertEquals(visit("108/offer"), shadowOf((WebView) timer.findViewById(R.id.web_view)).getLastLoadedUrl());
        View close = timer.findViewById(R.id.btn_close);
        await("the dialog's countdown", () -> close.getVisibility() == View.VISIBLE);
        assertTrue(activity.isTimerRunning());
    }
}
