/*
 * Settings screen that stores its options through PrefsUtil: update checks, vibration, sound, old
 * captcha, language, and a test-server switch that is hidden unless TEST_SERVER is set. Choosing a
 * language saves it under LANG, reports it to the server in two chained requests, applies the
 * locale and login path, then recreates this screen and MainActivity. The update checkbox is saved
 * at once and then sent to the server through UpdateCheckCallback and RevertUpdatesCallback, which
 * write the inverse back if a request fails. The test-server switch rewrites AppConfig.baseUrl for
 * the rest of the app.
 */
package v2.app.selrira.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.ServerApi;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Parallel lists built from resource arrays: position i in languageNames is the label for the
     * code at position i in languageCodes, and the dialog relies on that.
     */
    private ArrayList<String> languageNames;
    private ArrayList<String> languageCodes;
    private TextView languageText;

    @Override
    protected void onPause() {
        super.onPause();
        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCore.getInstance().setCurrentActivity(this);
    }

    /**
     * Returns the last entry of locales that is a substring of language, or null if none is. For
     * example, "pt" with {"es","pt"} gives "pt".
     */
    private String matchLanguage(String language, String[] locales) {
        String match = null;
        for (int i = 0; i < locales.length; i++) {
            String locale = locales[i];
            if (language.contains(locale)) match = locale;
        }

        return match;
    }

    private void toggleUpdates(final CheckBox checkbox_updates) {
        // The preference is written before any request, so the stored value follows the checkbox
        // at once; the callbacks overwrite it only on failure.
        PrefsUtil.putBoolean(this, "CHECK_UPDATES", checkbox_updates.isChecked());
        String session = ServerApi.getCookieValue(AppConfig.baseUrl, "session");
        String login_data = ServerApi.findSavedCookie(AppConfig.getHost(), "login");
        // Without both the session cookie and the login cookie no request is made, and the value
        // just stored is kept.
        if (session == null || login_data == null) return;

        ServerApi.checkAvailability(new UpdateCheckCallback(this, checkbox_updates, session, login_data));
    }

    /**
     * Chains two requests: an availability check, then a language change that sends the check's
     * body as its data argument with the stored login, login cookie and language. Failures of
     * either request are ignored.
     */
    private void sendLanguageToServer(String language) {
        String email = AppCore.getStorage().getLogin();
        String login_data = ServerApi.findSavedCookie(AppConfig.getHost(), "login");
        ServerApi.checkAvailability(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful() || response.body() == null) return;
                String data = response.body().string();
                // An empty or one-character body stops the chain before the language change is
                // sent.
                if (data == null || data.length() <= 1) return;

                ServerApi.sendLanguageChange(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (response == null || !response.isSuccessful() || response.body() == null) return;
                            String html = response.body().string();
                            System.out.println(html);

                            html = html.substring(html.indexOf("{") + 8 + 1, html.indexOf("}") - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                }, email, login_data, data, language);
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    private void showLanguageDialog() {
        final String[] _languageNames = new String[languageNames.size()];
        languageNames.toArray(_languageNames);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        builder.setItems(_languageNames, (dialog, which) -> {
            // which is an index into the names array, so it picks the code at the same position.
            String lng_value = languageCodes.get(which);
            // Stored before "default" is resolved, so LANG keeps "default" and the system language
            // is worked out again each time; the resolved code is only sent to the server.
            PrefsUtil.putString(this, "LANG", lng_value);
            if(lng_value.equals("default"))
                lng_value = getResources().getConfiguration().locale.getLanguage();
            sendLanguageToServer(lng_value);
            languageText.setText(languageNames.get(which));
            dialog.dismiss();

            // The locale is applied first, so both recreated screens load their resources in the
            // new language; MainActivity.getInstance() must be non-null here.
            applyLanguage();
            recreate();
            MainActivity.getInstance().recreate();
        });
        builder.create().show();
    }

    /**
     * Sets the default Locale and the base context configuration, then derives
     * AppConfig.loginPath. A language in ruLocales gives "?lang=ru", and that check comes first,
     * so it beats an es/pt match. A match in esPtLocales gives that code, and anything else gives
     * "?lang=en". For example, "fr" matching neither list ends with loginPathAlt + "?lang=en".
     */
    private void applyLanguage() {
        String lang = PrefsUtil.getString(this, "LANG", "default");
        if (lang.equals("default")) lang = AppCore.getAppContext().getResources().getConfiguration().locale.getLanguage();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, null);
        // Reads the language back from the default Locale, which was just set from lang.
        String language = Locale.getDefault().getLanguage();
        lang = matchLanguage(language, AppConfig.esPtLocales);
        List<String> ruLocales_list = Arrays.asList(AppConfig.ruLocales);
        int index = ruLocales_list.indexOf(language);
        if (index != -1) {
            AppConfig.loginPath = AppConfig.loginPathAlt + "?lang=ru";
        } else {
            AppConfig.loginPath = lang != null && !lang.isEmpty() ? AppConfig.loginPathAlt + "?lang=" + lang : AppConfig.loginPathAlt + "?lang=en";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        languageNames = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.language_names)));
        languageCodes = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.language_codes)));

        languageText = findViewById(R.id.selectedLanguage);
        // An unset LANG defaults to the first code, and the value is lowercased before lookup; any
        // value not in the list shows the first name.
        String stored_lang_value = PrefsUtil.getString(this, "LANG", languageCodes.get(0)).toLowerCase();
        int selected_langauge_index = languageCodes.indexOf(stored_lang_value);
        if (selected_langauge_index == -1) selected_langauge_index = 0;
        languageText.setText(languageNames.get(selected_langauge_index));

        CheckBox checkbox_updates = findViewById(R.id.checkbox_updates);
        CheckBox checkbox_vibration = findViewById(R.id.checkbox_vibration);
        CheckBox checkbox_sound = findViewById(R.id.checkbox_sound);
        CheckBox checkbox_old_captcha = findViewById(R.id.checkbox_old_captcha);
        Button selectLanguageButton = findViewById(R.id.btnSelectLanguage);

        // Only CHECK_UPDATES defaults to true; the other flags use PrefsUtil's own default.
        checkbox_updates.setChecked(PrefsUtil.getBoolean(this, "CHECK_UPDATES", true));
        checkbox_vibration.setChecked(PrefsUtil.getBoolean(this, "VIBRATION"));
        checkbox_sound.setChecked(PrefsUtil.getBoolean(this, "SOUND"));
        checkbox_old_captcha.setChecked(PrefsUtil.getBoolean(this, "OLD_CAPTCHA"));

        // Click listeners run after the checkbox has toggled, so isChecked already holds the new
        // state.
        checkbox_updates.setOnClickListener(v -> toggleUpdates(checkbox_updates));
        checkbox_vibration.setOnClickListener(v -> PrefsUtil.putBoolean(this, "VIBRATION", checkbox_vibration.isChecked()));
        checkbox_sound.setOnClickListener(v -> PrefsUtil.putBoolean(this, "SOUND", checkbox_sound.isChecked()));
        checkbox_old_captcha.setOnClickListener(v -> PrefsUtil.putBoolean(this, "OLD_CAPTCHA", checkbox_old_captcha.isChecked()));

        selectLanguageButton.setOnClickListener(v -> showLanguageDialog());

        LinearLayout layout = findViewById(R.id.test_server_layout);
        if (PrefsUtil.getBoolean(this, "TEST_SERVER")) {
            layout.setVisibility(View.VISIBLE);
            Switch changerBtn = findViewById(R.id.test_server_changer);
            changerBtn.setChecked(PrefsUtil.getBoolean(this, "TEST_SERVER_ENABLED"));
            changerBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String url;
                if (isChecked) {
                    PrefsUtil.putBoolean(this, "TEST_SERVER_ENABLED", true);
                    String stored_url = PrefsUtil.getString(this, "TEST_SERVER_URL");
                    // An empty stored URL falls back to AppConfig.defaultBaseUrl; turning the
                    // switch off uses a fixed URL.
                    url = stored_url.isEmpty() ?
                            AppConfig.defaultBaseUrl :
                            stored_url;
                } else {
                    PrefsUtil.putBoolean(this, "TEST_SERVER_ENABLED", false);
                    url = "https://www.main-portal.example";
                }
                // Only the enabled flag is persisted; the chosen URL goes into the static
                // AppConfig.baseUrl, which later requests built from it will use.
                AppConfig.baseUrl = url;
            });
        }
    }

}
