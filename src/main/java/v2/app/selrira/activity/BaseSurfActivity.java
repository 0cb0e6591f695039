/*
 * Base for the surfing screens: it receives server JSON through a ResultHandler kept in AppCore
 * and decides what to do with each reply. A reply can show a toast, move to another screen, or
 * hand parsed surf data to the subclass. The constructor registers the handler and a back press
 * clears it, while onResume and onPause keep AppCore's current activity set to this screen only
 * while it is in the foreground. Subclasses implement handleSurfResult, which is called only when
 * the reply's URL matches their own exact class; otherwise the matching activity is started and
 * this one finishes.
 */
package v2.app.selrira.activity;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.R;
import v2.app.selrira.ui.ToastHelper;
import app.selrira.utils.ResultHandler;
import app.selrira.utils.model.SurfResponse;
import app.selrira.utils.network.AppLogger;

public abstract class BaseSurfActivity extends AppCompatActivity implements ResultHandler.ResultListener {

    @Override
    public void onBackPressed() {
        // Clears the global callback so results stop arriving here, then finishes without calling
        // super.
        AppCore.setCallback(null);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause and setting on resume means AppCore's current activity is only ever a
        // resumed screen.
        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCore.getInstance().setCurrentActivity(this);
    }

    public BaseSurfActivity() {
        // Runs at construction, before onCreate, so every new surf activity replaces whatever
        // handler an earlier one registered.
        AppCore.setCallback(new ResultHandler(this));
    }

    @Override
    public void onResult(final String data, String url) {
        try {
            // Input that does not parse to a JSON object throws and lands in the catch block
            // below. After the optional toast, at most one of redirect, browser_redirect or surf
            // is acted on, in that order of priority.
            JsonObject object = new Gson().fromJson(data, JsonElement.class).getAsJsonObject();
            if (object.has("show_message")) {
                JsonObject show_message_object = object.get("show_message").getAsJsonObject();
                if (show_message_object.has("text")) {
                    // Gravity defaults to "center" when the message has no gravity field.
                    ToastHelper.showToast(
                            show_message_object.get("text").getAsString(),
                            show_message_object.has("gravity") ? show_message_object.get("gravity").getAsString() : "center"
                    );
                }
            }
            if (object.has("redirect")) {
                String redirect_url;
                redirect_url = object.get("redirect").getAsString();
                // Checks are substring matches in this order, so a redirect to main.php or
                // sites.php only closes this screen and opens nothing.
                if (redirect_url.contains("/main.php")) finish();
                else if (redirect_url.contains("/sites.php")) {
                    finish();
                } else if (!redirect_url.contains("/login.php")) {
                    // Only surf_social.php and mailbox.php open a screen here; any other non-login
                    // redirect is ignored and this activity stays open.
                    if (redirect_url.contains("/surf_social.php")) {
                        startActivity(new Intent(this.getApplicationContext(), WebSurfSocialActivity.class));
                        finish();
                    } else if (redirect_url.contains("/mailbox.php")) {
                        Intent intent = new Intent(this.getApplicationContext(), AppBrowserActivity.class);
                        intent.putExtra("extra_url", redirect_url);
                        intent.putExtra("extra_show_burger", true);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // A redirect to login.php shows the social-connect toast and opens the account
                    // data page with social_connected=1 in the in-app browser.
                    ToastHelper.showToast(AppCore.getAppContext().getResources().getString(R.string.toast_connect_social), "BOTTOM");
                    Intent intent = new Intent(this.getApplicationContext(), AppBrowserActivity.class);
                    intent.putExtra("extra_url", AppConfig.baseUrl + "/account_data.php?social_connected=1");
                    intent.putExtra("extra_show_burger", true);
                    startActivity(intent);
                    finish();
                }
            } else if (object.has("browser_redirect")) {
                // Reached only when there is no redirect key; the URL is opened as given in the
                // in-app browser with the burger menu.
                String browser_redirect_url = object.get("browser_redirect").getAsString();
                Intent nextActivity = new Intent(this.getApplicationContext(), AppBrowserActivity.class);
                nextActivity.putExtra("extra_show_burger", true);
                nextActivity.putExtra("extra_url", browser_redirect_url);
                startActivity(nextActivity);
                finish();
            } else if (object.has("surf")) {
                // The first three branches compare the exact runtime class, so a subclass of these
                // activities never matches. For example, a surf.php? reply arriving in
                // WebSurfSocialActivity fails the first two checks and ends at the branch that
                // starts WebSurfingActivity.
                if (url.contains("/surf_social.php") && getClass().equals(WebSurfSocialActivity.class)) {
                    // handleSurfResult always runs through runOnUiThread, so subclasses may touch
                    // views; the response passed in is null when parsing fails.
                    runOnUiThread(() -> handleSurfResult(parseSurfResponse(data)));
                } else if (url.contains("/surf.php?") && getClass().equals(WebSurfingActivity.class)) {
                    runOnUiThread(() -> handleSurfResult(parseSurfResponse(data)));
                } else if ((url.contains("/paid_mail.php") || url.contains("/cgi-bin/paid_mail.cgi")) && getClass().equals(WebSurfEmailActivity.class)) {
                    runOnUiThread(() -> handleSurfResult(parseSurfResponse(data)));
                } else if (url.contains("/surf_social.php")) {
                    startActivity(new Intent(this.getApplicationContext(), WebSurfSocialActivity.class));
                    finish();
                } else if (url.contains("/surf.php?")) {
                    startActivity(new Intent(this.getApplicationContext(), WebSurfingActivity.class));
                    finish();
                } else if (url.contains("/paid_mail.php") || url.contains("/cgi-bin/paid_mail.cgi")) {
                    Intent intent = new Intent(this.getApplicationContext(), WebSurfEmailActivity.class);
                    // Only the paid-mail screen gets the source URL as extra_url; the surf and
                    // social screens are started without it.
                    intent.putExtra("extra_url", url);
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            // Any failure in the routing logs the error, shows a long toast with the raw data
            // appended, finishes the screen and writes the data to AppLogger.
            Log.e("parseSurfTask!!!", e.getMessage() == null ? "Unknown error" : e.getMessage());
            e.printStackTrace();
            Toast.makeText(AppCore.getAppContext(), getString(R.string.error_loading_task) + (data == null ? "" : data), Toast.LENGTH_LONG).show();
            finish();
            AppLogger.logLine("[ErrorLoadingTask]: " + data);
        }
    }

    /**
     * Deserializes the reply, sets the click index to -1 and stores it in
     * AppCore.lastSurfResponse; when deserialization throws, the result is null.
     */
    private SurfResponse parseSurfResponse(String data) {
        SurfResponse response = null;
        try {
            response = new Gson().fromJson(data, SurfResponse.class);
            response.getSurf().setClickIndex(-1);
            AppCore.lastSurfResponse = response;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return response;
        }
    }

    /**
     * Called on the UI thread; response may be null.
     */
    public abstract void handleSurfResult(SurfResponse response);

    /**
     * Safe to call from any thread, because the toast is posted to the UI thread.
     */
    public void showToast(final String message) {
        runOnUiThread(() -> {
            Toast.makeText(BaseSurfActivity.this, message, Toast.LENGTH_SHORT).show();
        });
    }
}
