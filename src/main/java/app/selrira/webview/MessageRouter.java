/*
 * Routes a JSON message from a web page to the app's registered handler or, when no handler is
 * registered, straight to an activity chosen from the JSON keys. Each call also stores the message
 * and its source URL in static fields.
 */
package app.selrira.webview;

import android.content.Intent;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import v2.app.selrira.AppCore;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;

public class MessageRouter {
    public static String lastJson;
    public static String lastFromUrl;

    public static void routeMessage(String message, String from_url) {
        lastJson = message;
        lastFromUrl = from_url;
        if (AppCore.getCallback() != null) {
            Message msg = new Message();
            msg.getData().putString("json", message);
            msg.getData().putString("from_url", from_url);
            // what = 10 tags the message for the handler, and the bundle keys json and from_url
            // carry the payload.
            msg.what = 10;
            AppCore.getCallback().getHandler().sendMessage(msg);
        } else {
            JsonElement jelement = new Gson().fromJson(message, JsonElement.class);
            // Throws if the message is not a JSON object.
            JsonObject jobject = jelement.getAsJsonObject();
            if (jobject.has("redirect")) {
                String red = jobject.get("redirect").getAsString();
                // Only /main.php is acted on; any other redirect value does nothing, and surf is
                // not checked.
                switch (red) {
                    case "/main.php":
                        AppCore.getAppContext().startActivity(new Intent(AppCore.getAppContext().getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                }
            } else {
                if (jobject.has("surf")) {
                    AppCore.getAppContext().startActivity(new Intent(AppCore.getAppContext().getApplicationContext(), WebSurfSocialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }
}
