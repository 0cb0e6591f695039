/*
 * Launch screen. onCreate applies the stored language and login path, subscribes to the "to_all"
 * push topic, then checks the session on a background thread. A mailbox count of -1 opens
 * LoginActivity; any other count opens MainActivity with the count as extra_post_count. Both paths
 * finish this activity so it does not stay behind the next screen.
 */
package v2.app.selrira.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.ServerApi;

public class StartActivity extends AppCompatActivity {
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
     * Returns the last entry of locales contained in language, or null when none is.
     */
    private String matchLanguage(String language, String[] locales) {
        String match = null;
        for (int i = 0; i < locales.length; i++) {
            String locale = locales[i];
            if (language.contains(locale)) match = locale;
        }

        return match;
    }

    /**
     * A null count omits the extra entirely. It is called from the background thread started in
     * checkSession.
     */
    private void launchNextScreen(Class<?> theClass, Integer unreadMessagesCount) {
        Intent nextActivity = new Intent(getApplicationContext(), theClass);
        if (unreadMessagesCount != null) {
            nextActivity.putExtra("extra_post_count", unreadMessagesCount);
        }
        startActivity(nextActivity);
        finish();
    }

    private void logMessage(String message) {
        Log.d(StartActivity.class.getSimpleName(), message);
    }

    /* Checking if the user has already logged in before */
    private void checkSession() {
        // The mailbox query runs on a new thread rather than the main thread. Only -1 means there
        // is no session; 0 still goes to MainActivity.
        new Thread(() -> {
            int unreadMessagesCount = ServerApi.getMailboxCount();
            if (unreadMessagesCount != -1) {
                launchNextScreen(MainActivity.class, unreadMessagesCount);
            } else {
                openLoginScreen();
            }
        }).start();
    }

    /**
     * Same rules as in SettingsActivity: ru locales win, then an es/pt match, otherwise en. It
     * runs before checkSession in onCreate, so loginPath is set before the login screen can open.
     */
    private void applyLanguage() {
        String lang = PrefsUtil.getString(this, "LANG", "default");
        if(lang.equals("default"))
            lang = AppCore.getAppContext().getResources().getConfiguration().locale.getLanguage();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, null);
        String language = Locale.getDefault().getLanguage();
        lang = matchLanguage(language, AppConfig.esPtLocales);
        List<String> ruLocales_list = Arrays.asList(AppConfig.ruLocales);
        int index = ruLocales_list.indexOf(language);
        if (index != -1) AppConfig.loginPath = AppConfig.loginPathAlt + "?lang=ru";
        else AppConfig.loginPath = lang != null && !lang.isEmpty() ? AppConfig.loginPathAlt + "?lang=" + lang : AppConfig.loginPathAlt + "?lang=en";
    }

    private void subscribeToMessages() {
        // The outcome is only logged, so a failed subscription never holds up startup.
        FirebaseMessaging.getInstance().subscribeToTopic("to_all")
                .addOnCompleteListener(task -> logMessage(!task.isSuccessful() ? "Mess fail" : "Mess Ok"));
    }

    private void openLoginScreen() {
        Intent nextActivity = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(nextActivity);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // FLAG_LAYOUT_NO_LIMITS lets the start layout extend past the normal window bounds, under
        // the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        applyLanguage();
        subscribeToMessages();
        checkSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
