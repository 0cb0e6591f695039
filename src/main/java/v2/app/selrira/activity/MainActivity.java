package v2.app.selrira.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.ServerApi;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;

public class MainActivity extends BaseActivity {

    /**
     * Static so the update dialog appears at most once per process, even if the activity is
     * recreated or resumed many times.
     */
    private static boolean updateDialogShown = false;

    private RelativeLayout surfingLayout, socialSurfingLayout, mailboxLayout, menuLayout, withdrawLayout, helpLayout;
    private TextView lettersText, balanceText;
    /**
     * Set in onCreate and never cleared, so it holds the most recently created instance, or null
     * before any was created.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    private Handler handler;

    /**
     * Builds one tour step focused on target, using a custom layout whose text comes from textRes.
     * Its close control cancels the whole queue after the 200 ms tap animation and marks
     * FAVOURITE, so skipping any step counts the entire tour as seen.
     */
    private FancyShowCaseView buildShowcase(FancyShowCaseQueue sequence, View target, int contentLayout, int textRes){
        FancyShowCaseView.Builder showcaseBuilder = new FancyShowCaseView.Builder(this);
        showcaseBuilder.focusOn(target);
        showcaseBuilder.focusShape(FocusShape.ROUNDED_RECTANGLE);
        showcaseBuilder.roundRectRadius(0);
        showcaseBuilder.customView(contentLayout, layout -> {
            ((TextView) layout.findViewById(R.id.text)).setText(textRes);
            ((TextView) layout.findViewById(R.id.close1)).setOnClickListener(v -> {
                Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
                v.startAnimation(animation);
                handler.postDelayed(() -> {
                    sequence.cancel(true);
                    PrefsUtil.putBoolean(this, "FAVOURITE", true);
                }, 200);
            });
        });
        return showcaseBuilder.build();
    }

    /**
     * force bypasses the FAVOURITE check; the help menu uses it to replay the tour. Steps play in
     * the order they are added, and the menu tile is focused twice with two different texts.
     */
    private void showOnboarding(boolean force){
        if (PrefsUtil.getBoolean(this, "FAVOURITE") && !force) return;
        FancyShowCaseQueue showcaseSequence = new FancyShowCaseQueue();
        showcaseSequence.setCompleteListener(() -> PrefsUtil.putBoolean(this, "FAVOURITE", true));
        showcaseSequence.add(buildShowcase(showcaseSequence, surfingLayout, R.layout.showcase_tile, R.string.tour_surfing));
        showcaseSequence.add(buildShowcase(showcaseSequence, socialSurfingLayout, R.layout.showcase_tile, R.string.tour_social));
        showcaseSequence.add(buildShowcase(showcaseSequence, mailboxLayout, R.layout.showcase_bottom, R.string.tour_mailbox));
        showcaseSequence.add(buildShowcase(showcaseSequence, menuLayout, R.layout.showcase_menu, R.string.tour_menu));
        showcaseSequence.add(buildShowcase(showcaseSequence, menuLayout, R.layout.showcase_menu, R.string.tour_menu_more));
        showcaseSequence.add(buildShowcase(showcaseSequence, null, R.layout.showcase_tile, R.string.tour_balance));
        showcaseSequence.add(buildShowcase(showcaseSequence, withdrawLayout, R.layout.showcase_bottom, R.string.tour_withdraw));
        showcaseSequence.add(buildShowcase(showcaseSequence, helpLayout, R.layout.showcase_bottom, R.string.tour_help));
        showcaseSequence.show();
    }

    /**
     * The label is resolved on the calling thread, which may be an OkHttp callback thread, and
     * only the setText call is posted to the UI thread.
     */
    private void updateLetters(int count){
        String text = getString(R.string.main_letters);
        runOnUiThread(() -> lettersText.setText(text + " (" + count + ")"));
    }

    /**
     * Compares the first three dot-separated numbers, moving past equal parts but never beyond
     * index 2. For example, current 1.4.2 against server 1.5.0 stops at index 1, and since 5 > 4
     * the dialog opens. Against server 1.4.2 it reaches index 2, finds 2 > 2 false, and shows
     * nothing.
     */
    private void checkVersion(String serverVersion){
        String current = AppConfig.version;
        String[] currentVersion = current.split("\\.");
        String[] versions = serverVersion.split("\\.");
        int part = 0;
        while (part < 2 && Integer.parseInt(versions[part]) == Integer.parseInt(currentVersion[part])) part++;
        if (Integer.parseInt(versions[part]) > Integer.parseInt(currentVersion[part])) {
            if (!updateDialogShown) {
                updateDialogShown = true;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
                builder.setTitle(getString(R.string.update_title));
                ArrayList<String> array = new ArrayList<>();
                array.add(getString(R.string.update_play));
                array.add(getString(R.string.update_site));
                // The item order must match the which indices: 0 opens the store listing and 1
                // opens the site download page.
                builder.setItems(array.toArray(new String[array.size()]), (dialog, which) -> {
                    if (which == 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=v2.app.selrira"));
                        startActivity(browserIntent);
                    } else if (which == 1) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.baseUrl + "/ipweb_surf.php"));
                        startActivity(browserIntent);
                    }
                    dialog.dismiss();
                });
                builder.setNegativeButton(HtmlCompat.fromHtml("<b>" + getString(R.string.update_later) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY), (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        }
    }

    private void updateBalance(){
        String text = getString(R.string.main_account) + "\n" + getString(R.string.main_balance_label) + " " + AppCore.getBalance();
        runOnUiThread(() -> balanceText.setText(text));
    }

    /**
     * A fresh cached balance skips the network entirely. Otherwise the session cookies, with ";"
     * appended, are sent to the balance endpoint.
     */
    private void loadAccount(){
        if (AppCore.isBalanceFresh()){
            updateBalance();
        } else {
            Callback balanceCallback = new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response != null && response.isSuccessful() && response.body() != null) {
                            String currentJson = response.body().string();
                            JsonObject json = (JsonObject) new JsonParser().parse(currentJson);
                            AppCore.setBalance(json.getAsJsonObject("account").get("balance").getAsString());
                            updateBalance();
                            int letters = json.get("letters_count").getAsInt();
                            updateLetters(letters);
                            Log.v("BALANCE", json.toString());
                            // The version check builds a dialog, so it is posted to the UI thread
                            // rather than run on the network callback thread.
                            runOnUiThread(() -> checkVersion(json.get("current_version").getAsString()));
                        } else {
                            if (response != null) response.close();
                            onFailure(null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                }
            };
            ServerApi.requestBalance(balanceCallback, AppCore.getStorage().getCookies() + ";");
        }
    }

    private void openWebSurfing() {
        startActivity(new Intent(this, WebSurfingActivity.class));
    }

    private void openSocialSurfing() {
        startActivity(new Intent(this, WebSurfSocialActivity.class));
    }

    private void openMailbox() {
        openInBrowser(AppConfig.baseUrl + "/mailbox.php");
    }

    private void closeActivity() {
        this.finish();
    }

    private void openWithdraw() {
        openInBrowser(AppConfig.baseUrl + "/cgi-bin/money_out.cgi");
    }

    private void openSettings(){
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The item order defines the which values handled below: wiki, support, then a forced replay
     * of the tour.
     */
    private void showHelpMenu(){
        ArrayList<String> array = new ArrayList<>();
        array.add(getString(R.string.help_wiki));
        array.add(getString(R.string.help_support));
        array.add(getString(R.string.menu_instruction));
        String[] items = array.toArray(new String[array.size()]);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        builder.setItems(items, (dialog, which) -> {
            if (which == 0){
                // Picks the wiki page language from the device locale. Russian and Ukrainian both
                // map to "ru", Spanish and Portuguese keep their own codes, and anything else
                // falls back to "en".
                String locale = "ru";
                if (!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("uk")){
                    if (Locale.getDefault().getLanguage().equals("es")){
                        locale = "es";
                    } else if (Locale.getDefault().getLanguage().equals("pt")) {
                        locale = "pt";
                    } else {
                        locale = "en";
                    }
                }
                openInBrowser(AppConfig.baseUrl + "/wiki/pomoshch-po-programme-ipweb-surf-android-" + locale);
            } else if (which == 1){
                openInBrowser(AppConfig.baseUrl + "/support.php");
            } else if (which == 2){
                showOnboarding(true);
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Each position in the items list must stay in step with its branch in the click handler.
     * Inserting an item shifts every later index.
     */
    private void showMenu(View view){
        ArrayList<String> array = new ArrayList<>();
        array.add(getString(R.string.menu_item_my_data));
        array.add(getString(R.string.menu_item_request_money));
        array.add(getString(R.string.menu_item_verify_account));
        array.add(getString(R.string.menu_item_referals));
        array.add(getString(R.string.menu_item_main));
        array.add(getString(R.string.menu_item_websites));
        array.add(getString(R.string.menu_item_partner_programm));
        String[] items = array.toArray(new String[array.size()]);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        builder.setItems(items, (dialog, which) -> {
            if (which == 0){
                openInBrowser(AppConfig.baseUrl + "/account_data.php");
            } else if (which == 1){
                openInBrowser(AppConfig.baseUrl + "/cgi-bin/money_out.cgi");
            } else if (which == 2){
                // Shares an app store link whose referrer parameter is the stored login, through
                // whatever app handles a plain-text ACTION_SEND.
                String message = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + AppCore.getStorage().getLogin();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } else if (which == 3){
                openInBrowser(AppConfig.baseUrl + "/referals.php");
            } else if (which == 4){
                openInBrowser(AppConfig.baseUrl + "/main.php");
            } else if (which == 5){
                openInBrowser(AppConfig.baseUrl + "/sites.php");
            } else if (which == 6){
                openInBrowser(AppConfig.baseUrl + "/partnerskaya-programma.php");
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before anything else so that getInstance callers see this activity once
        // creation has begun.
        instance = this;

        ServerApi.buildEmptyPayload();
        setContentView(R.layout.activity_main);

        // A Handler on the main thread, created by onCreate, shared by every tile click and by the
        // tour close buttons to delay actions by 200 ms.
        handler = new Handler();

        surfingLayout = findViewById(R.id.surfing);
        socialSurfingLayout = findViewById(R.id.social_surfing);
        mailboxLayout = findViewById(R.id.mailbox);
        menuLayout = findViewById(R.id.menu);
        withdrawLayout = findViewById(R.id.withdraw);
        RelativeLayout settingsLayout = findViewById(R.id.settings);
        helpLayout = findViewById(R.id.help);
        RelativeLayout closeLayout = findViewById(R.id.close);
        lettersText = findViewById(R.id.main_messages);
        balanceText = findViewById(R.id.main_balance);

        // Every tile follows the same pattern: play the scale animation, then run the action 200
        // ms later so the animation is visible first.
        surfingLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> openWebSurfing(), 200);
        });

        socialSurfingLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> openSocialSurfing(), 200);
        });

        mailboxLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> openMailbox(), 200);
        });

        menuLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> showMenu(v), 200);
        });

        withdrawLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> openWithdraw(), 200);
        });

        settingsLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> openSettings(), 200);
        });

        helpLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> showHelpMenu(), 200);
        });

        closeLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AppCore.getAppContext(), R.anim.scale_x1_2);
            v.startAnimation(animation);
            handler.postDelayed(() -> closeActivity(), 200);
        });

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.please_wait));

        // A launch from a notification routes by the NOTIFICATION value. The URL-based types open
        // inside the app through openInBrowser, except open_url_in_browser, which hands the URL to
        // an external ACTION_VIEW handler. URL types that arrive without a URL extra do nothing.
        if (getIntent().hasExtra("NOTIFICATION")){
            String notif = getIntent().getStringExtra("NOTIFICATION");
            if (notif != null && notif.equals("start_surfing")) {
                openWebSurfing();
            } else if (notif != null && notif.equals("start_social_surfing")) {
                openSocialSurfing();
            } else if (notif != null && notif.equals("read_letter")) {
                if (getIntent().hasExtra("URL")){
                    openInBrowser(getIntent().getStringExtra("URL"));
                }
            } else if (notif != null && notif.equals("answer_helpdesk")) {
                if (getIntent().hasExtra("URL")){
                    openInBrowser(getIntent().getStringExtra("URL"));
                }
            } else if (notif != null && notif.equals("news")) {
                if (getIntent().hasExtra("URL")){
                    openInBrowser(getIntent().getStringExtra("URL"));
                }
            } else if (notif != null && notif.equals("open_url")) {
                if (getIntent().hasExtra("URL")){
                    openInBrowser(getIntent().getStringExtra("URL"));
                }
            } else if (notif != null && notif.equals("open_url_in_browser")) {
                if (getIntent().hasExtra("URL")){
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getIntent().getStringExtra("URL"))));
                }
            }
        }

        // Runs after any notification routing, so the tour may start behind a screen that was just
        // opened.
        showOnboarding(false);

        FirebaseInstanceId.getInstance().getToken();

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is refreshed on every resume, not only on first creation, so returning from
        // surfing or a web page updates the header.
        loadAccount();
        AppCore.getInstance().setCurrentActivity(this);
    }

}
