package v2.app.selrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.selrira.utils.PrefsUtil;
import v2.app.selrira.activity.AppBrowserActivity;
import v2.app.selrira.activity.LoginActivity;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.SettingsActivity;
import v2.app.selrira.activity.WebSurfingActivity;

public class MainAndSettingsTest extends SiteTest {

    @Before
    public void signedIn() throws Exception {
        Field shown = MainActivity.class.getDeclaredField("updateDialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
        PrefsUtil.putBoolean(app, "FAVOURITE", true);
        // Signed in on the login page, as the user does: the browser keeps the site's cookies.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login.findViewById(R.id.internal_browser), "alice", "alice-pass");
        shadowOf(app).clearNextStartedActivities();
    }

    private MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView balance = main.findViewById(R.id.main_balance);
        await("the balance", () -> balance.getText().toString().contains("12.50"));
        return main;
    }

    @Test
    public void mainShowsAccountAndOffersNewerVersion() {
        MainActivity main = startMain(new Intent());
        assertEquals("My account\nBalance: 12.50", ((TextView) main.findViewById(R.id.main_balance)).getText().toString());
        await("the letters", () -> ((TextView) main.findViewById(R.id.main_messages)).getText().toString().equals("Letters (2)"));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(2, ((AlertDialog) update).getListView().getCount());
    }

    @Test
    public void olderOrEqualVersionsOfferNoUpdate() {
        site.version = "4.4.9";
        startMain(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
        site.version = "4.5.8";
        startMain(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tilesAndMenuOpenTheirScreens() {
        MainActivity main = startMain(new Intent());
        ShadowDialog.reset();
        tap(main.findViewById(R.id.surfing));
        assertEquals(WebSurfingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main.findViewById(R.id.mailbox));
        assertEquals(site.url() + "/mailbox.php", shadowOf(main).getNextStartedActivity().getStringExtra("extra_url"));
        tap(main.findViewById(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main.findViewById(R.id.menu));
        assertEquals(7, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        choose(2);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("&referrer=alice"));
        tap(main.findViewById(R.id.help));
        choose(1);
        assertEquals(site.url() + "/support.php", shadowOf(main).getNextStartedActivity().getStringExtra("extra_url"));
        tap(main.findViewById(R.id.close));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tourRunsOnceAndAgainFromHelp() {
        PrefsUtil.putBoolean(app, "FAVOURITE", false);
        MainActivity main = startMain(new Intent());
        assertEquals("Visit sites and earn", ((TextView) main.findViewById(R.id.text)).getText().toString());
        tap(main.findViewById(R.id.close1));
        assertTrue(PrefsUtil.getBoolean(app, "FAVOURITE"));
        assertNull(main.findViewById(R.id.close1));
        MainActivity again = startMain(new Intent());
        assertNull(again.findViewById(R.id.close1));
        tap(again.findViewById(R.id.help));
        choose(2);
        assertEquals("Visit sites and earn", ((TextView) again.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void pushNotificationExtraOpensItsPage() {
        Intent intent = new Intent().putExtra("NOTIFICATION", "read_letter").putExtra("URL", site.url() + "/mailbox.php?id=301");
        MainActivity main = startMain(intent);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AppBrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(site.url() + "/mailbox.php?id=301", opened.getStringExtra("extra_url"));
    }

    @Test
    public void settingsShowsLanguageAndSendsTheChoice() {
        startMain(new Intent());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView language = settings.findViewById(R.id.selectedLanguage);
        assertEquals("System language", language.getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_updates)).isChecked());
        settings.findViewById(R.id.btnSelectLanguage).performClick();
        choose(11);
        assertEquals("es", PrefsUtil.getString(app, "LANG"));
        assertEquals("/login.php?lang=es", AppConfig.loginPath);
        await("the site to store the language", () -> "es".equals(site.account("alice").language));
    }

    @Test
    @Config(qualifiers = "uk-rUA")
    public void systemLanguageChoiceSendsTheDeviceLanguage() {
        startMain(new Intent());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnSelectLanguage).performClick();
        choose(0);
        assertEquals("/login.php?lang=ru", AppConfig.loginPath);
        await("the site to store the language", () -> "uk".equals(site.account("alice").language));
    }

    @Test
    public void settingsCheckBoxesAreStoredAndUpdatesGoToTheSite() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings.findViewById(R.id.checkbox_vibration));
        assertTrue(PrefsUtil.getBoolean(app, "VIBRATION"));
        tap(settings.findViewById(R.id.checkbox_updates));
        assertFalse(PrefsUtil.getBoolean(app, "CHECK_UPDATES", true));
        await("the site to get the update setting", () -> site.account("alice").updateRequests == 1);
        assertFalse(PrefsUtil.getBoolean(app, "CHECK_UPDATES", true));
    }

    @Test
    public void failedUpdateCallRevertsTheSetting() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        site.stop();
        tap(settings.findViewById(R.id.checkbox_updates));
        await("the setting to be reverted", () -> PrefsUtil.getBoolean(app, "CHECK_UPDATES", false));
    }

    @Test
    public void testServerSwitchMovesTheSite() {
        ActivityController<SettingsActivity> hidden = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(View.GONE, hidden.get().findViewById(R.id.test_server_layout).getVisibility());
        PrefsUtil.putBoolean(app, "TEST_SERVER", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.test_server_layout).getVisibility());
        Switch changer = settings.findViewById(R.id.test_server_changer);
        assertTrue(changer.isChecked());
        changer.setChecked(false);
        assertEquals("https://www.main-portal.example", AppConfig.baseUrl);
        changer.setChecked(true);
        assertEquals(site.url(), AppConfig.baseUrl);
    }
}
