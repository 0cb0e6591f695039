package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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


import app.selrira.utils.PrefsUtil;
import v2.app.selrira.activity.AppBrowserActivity;
import v2.app.selrira.activity.WebSurfEmailActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;

public class SocialAndMailExtrasTest extends SiteTest {

    @Before
    public void signedIn() {
        signIn("alice");
    }

    @Test
    public void socialTourSearchReportAndBlock() {
        WebSurfSocialActivity activity = Robolectric.buildActivity(WebSurfSocialActivity.class).setup().get();
        assertEquals("Next task", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        tap(activity.findViewById(R.id.next));
        assertTrue(PrefsUtil.getBoolean(app, "INSTRUCTION_SERF"));
        WebView web = activity.findViewById(R.id.webView);
        awaitPage(web, site.url() + "/visit/201");

        tap(activity.findViewById(R.id.btnMore));
        choose(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchBar).getVisibility());
        tap(activity.findViewById(R.id.btn_search_close));
        assertEquals(View.GONE, activity.findViewById(R.id.searchBar).getVisibility());

        tap(activity.findViewById(R.id.btnScreenShot));
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.reason)).setText("Wrong page");
        ((AlertDialog) report).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("the report", () -> site.account("alice").reports.size() == 1);

        tap(activity.findViewById(R.id.btnBlock));
        awaitPage(web, site.url() + "/visit/202");
        assertTrue(site.account("alice").blocked.contains("201"));
    }

    @Test
    public void paidMailReportBlockAndBackToMailbox() {
        PrefsUtil.putBoolean(app, "INSTRUCTION_SERF", true);
        Intent intent = new Intent().putExtra("extra_url", site.url() + "/paid_mail.php?id=301");
        WebSurfEmailActivity activity = Robolectric.buildActivity(WebSurfEmailActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        awaitPage(web, site.url() + "/visit/301");

        tap(activity.findViewById(R.id.layout_screenshot));
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.edit_reason)).setText("Broken letter");
        ((AlertDialog) report).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("the report", () -> site.account("alice").reports.size() == 1);

        tap(activity.findViewById(R.id.layout_block));
        await("the block", () -> site.account("alice").blocked.contains("301"));

        tap(activity.findViewById(R.id.layout_mailbox));
        Intent mailbox = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppBrowserActivity.class.getName(), mailbox.getComponent().getClassName());
        assertEquals(site.url() + "/mailbox.php", mailbox.getStringExtra("extra_url"));
        assertTrue(activity.isFinishing());
    }
}
