/*
 * Fetches a URL synchronously with the stored session cookie. When the reply is JSON, it turns the
 * reply's data string into a RedirectResponse through ServerApi; otherwise it returns null.
 */
package app.selrira.webview;

import android.os.StrictMode;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import v2.app.selrira.AppCore;
import app.selrira.utils.model.RedirectResponse;
import app.selrira.utils.network.ServerApi;

public class SessionDataLoader implements PageLoader {
    private RedirectResponse result;

    @Override
    public RedirectResponse load(String url, androidx.appcompat.app.AppCompatActivity callback) {
        // Permits network I/O on the calling thread, because execute below blocks until the
        // response arrives.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String session = AppCore.getStorage().getSessionCookie().replaceAll("\n", "");
        try {
            result = null;
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.header("Cookie", "session=" + session);
            builder.url(url);
            builder.get();
            okhttp3.Response response = client.newCall(builder.build()).execute();
            String contentType = response.header("Content-Type");
            // Matches only the exact type text/json, so text/json; charset=utf-8 or
            // application/json yields null.
            if (contentType != null && contentType.trim().toLowerCase().equals("text/json")) {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jsonResponse = (JsonObject) parser.parse(json);
                if (jsonResponse != null && jsonResponse.has("data")) {
                    result = ServerApi.parseResponse(jsonResponse.get("data").getAsString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally hands back result even when an exception was thrown, so
            // failures reach the caller as null rather than as exceptions.
            return result;
        }
    }
}
