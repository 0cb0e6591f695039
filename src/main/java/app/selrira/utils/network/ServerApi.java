package app.selrira.utils.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.selrira.utils.model.RedirectResponse;
import app.selrira.utils.model.Response;
import app.selrira.utils.model.SurfResponse;
import app.selrira.webview.MessageRouter;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;

/**
 * The app's client of its site (AppConfig.baseUrl). Data replies are text/json {"data": "..."},
 * the data RC4-encrypted with a key derived from the account's login (JsonDataProcessor). Calls
 * whose screens wait for onResult hand the decrypted reply to MessageRouter; the others return it
 * parsed as a Response.
 */
public class ServerApi
{
    private static final String TAG = ServerApi.class.getSimpleName();

    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient()
    {
        if (client == null)
        {
            client = new OkHttpClient.Builder().followRedirects(false).build();
        }
        return client;
    }

    public static String getUserAgent()
    {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36 Surf/" + AppConfig.version;
    }

    /**
     * The auth token that login and registration posts carry: the account sealed with its own key.
     */
    public static String createAuthToken(String account)
    {
        return JsonDataProcessor.createAuthToken(account, account);
    }

    public static RequestBody buildEmptyPayload()
    {
        return new FormBody.Builder().build();
    }

    private static Request.Builder siteRequest(String url)
    {
        return new Request.Builder()
                .url(url)
                .header("Cookie", AppCore.getStorage().getCookies())
                .header("User-Agent", getUserAgent());
    }

    private static FormBody.Builder form(String... namesAndValues)
    {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
        {
            if (namesAndValues[i + 1] != null)
            {
                builder.add(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return builder;
    }

    /**
     * Runs the request and returns the decrypted JSON of a text/json reply, or null.
     */
    private static String fetchJson(Request request)
    {
        try (okhttp3.Response response = getClient().newCall(request).execute())
        {
            String contentType = response.header("Content-Type");
            if (!response.isSuccessful() || contentType == null || !contentType.startsWith("text/json"))
            {
                return null;
            }
            JsonObject wrapper = JsonParser.parseString(response.body().string()).getAsJsonObject();
            String json = decrypt(wrapper.get("data").getAsString());
            // Data sealed with another account's key does not decrypt to JSON.
            return JsonParser.parseString(json).isJsonObject() ? json : null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "request failed: " + request.url(), e);
            return null;
        }
    }

    /**
     * Hands the reply to the screen that waits for it, and returns it parsed.
     */
    private static Response route(Request request)
    {
        String json = fetchJson(request);
        if (json == null)
        {
            return null;
        }
        MessageRouter.routeMessage(json, request.url().toString());
        return readResponse(json);
    }

    private static Response fetch(Request request)
    {
        String json = fetchJson(request);
        return json == null ? null : readResponse(json);
    }

    private static Response readResponse(String json)
    {
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonObject() && element.getAsJsonObject().has("surf"))
        {
            // A new task starts before its first click, as BaseSurfActivity reads one.
            SurfResponse task = new Gson().fromJson(json, SurfResponse.class);
            task.getSurf().setClickIndex(-1);
            return task;
        }
        return new Gson().fromJson(json, RedirectResponse.class);
    }

    /**
     * The data of a text/json reply, decrypted with the signed-in account's key.
     */
    private static String decrypt(String data)
    {
        return JsonDataProcessor.decryptBase64(data, AppCore.getStorage().getLogin());
    }

    /**
     * Decrypts the data of a text/json reply and reads its redirect.
     */
    public static RedirectResponse parseResponse(String data)
    {
        String json = decrypt(data);
        return json == null ? null : new Gson().fromJson(json, RedirectResponse.class);
    }

    // ── Account ──────────────────────────────────────────────────────────────

    /**
     * The unread letters of the signed-in account, or -1 when no account is signed in.
     */
    public static int getMailboxCount()
    {
        Request request = siteRequest(AppConfig.baseUrl + "/ajax/account.php").build();
        try (okhttp3.Response response = getClient().newCall(request).execute())
        {
            if (!response.isSuccessful())
            {
                return -1;
            }
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return json.has("letters_count") ? json.get("letters_count").getAsInt() : -1;
        }
        catch (Exception e)
        {
            Log.e(TAG, "mailbox count failed", e);
            return -1;
        }
    }

    public static void requestBalance(Callback callback, String cookies)
    {
        Request request = new Request.Builder()
                .url(AppConfig.baseUrl + "/ajax/account.php")
                .header("Cookie", cookies)
                .header("User-Agent", getUserAgent())
                .build();
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * A one-time code that the next settings call carries.
     */
    public static void checkAvailability(Callback callback)
    {
        getClient().newCall(siteRequest(AppConfig.baseUrl + "/ajax/check.php").build()).enqueue(callback);
    }

    private static void postSettings(Callback callback, String loginCookie, String code, String... fields)
    {
        FormBody.Builder body = form(fields).add("login", loginCookie).add("code", code);
        getClient().newCall(siteRequest(AppConfig.baseUrl + "/ajax/settings.php").post(body.build()).build())
                .enqueue(callback);
    }

    public static void sendUpdatesSetting(Callback callback, String session, String loginCookie, String code)
    {
        postSettings(callback, loginCookie, code, "action", "updates", "session", session);
    }

    public static void sendLanguageChange(Callback callback, String email, String loginCookie, String code,
                                          String language)
    {
        postSettings(callback, loginCookie, code, "action", "language", "email", email, "language", language);
    }

    public static void sendPushToken(Callback callback, String deviceId, String loginCookie, String code,
                                              String token)
    {
        postSettings(callback, loginCookie, code, "action", "push_token", "device_id", deviceId, "token", token);
    }

    // ── Web surfing: replies go to the surf screen through MessageRouter ────

    public static void requestUrl(String url)
    {
        route(siteRequest(url).build());
    }

    public static void loadNextSurf(String sessionKey)
    {
        requestUrl(AppConfig.baseUrl + "/surf.php?key=" + Uri.encode(sessionKey));
    }

    public static void loadSurfPage(String pageId, String sessionKey)
    {
        requestUrl(AppConfig.baseUrl + "/surf.php?page_id=" + Uri.encode(pageId) + "&key=" + Uri.encode(sessionKey));
    }

    private static void postSurf(String action, SurfResponse task, String... fields)
    {
        FormBody.Builder body = form(fields)
                .add("page_id", task.getSurf().getPageId())
                .add("clicks", new Gson().toJson(task.getUserClicks()));
        if (task.getSurf().getWaitingId() != null)
        {
            body.add("waiting_id", task.getSurf().getWaitingId());
        }
        route(siteRequest(AppConfig.baseUrl + "/surf.php?action=" + action).post(body.build()).build());
    }

    public static void confirmSurf(SurfResponse task, String sessionKey, String redirectUrl)
    {
        postSurf("confirm", task, "key", sessionKey, "real_url", redirectUrl);
    }

    public static void confirmRecaptcha(SurfResponse task, String token, String sessionKey, String redirectUrl)
    {
        postSurf("recaptcha", task, "g-recaptcha-response", token, "key", sessionKey, "real_url", redirectUrl);
    }

    public static void sendCaptchaClick(String ch, int x, int y, String token, String waitingId)
    {
        FormBody body = form("ch", ch, "x", String.valueOf(x), "y", String.valueOf(y), "token", token,
                "waiting_id", waitingId).build();
        route(siteRequest(AppConfig.baseUrl + "/surf.php?action=captcha").post(body).build());
    }

    // ── Social surfing ───────────────────────────────────────────────────────

    public static Response fetchUrl(String url)
    {
        return route(siteRequest(url).build());
    }

    public static Response fetchSocial()
    {
        return fetchUrl(AppConfig.baseUrl + "/surf_social.php");
    }

    public static Response fetchSurfSocialSkip(String pageId)
    {
        return fetchUrl(AppConfig.baseUrl + "/surf_social.php?skip=" + Uri.encode(pageId));
    }

    /**
     * Claims the reward of a finished social task; the site answers with the next task.
     */
    public static Response confirmSocial(SurfResponse task, String url)
    {
        FormBody body = form("action", "confirm", "page_id", task.getSurf().getPageId(),
                "waiting_id", task.getSurf().getWaitingId(), "real_url", url).build();
        return route(siteRequest(AppConfig.baseUrl + "/surf_social.php").post(body).build());
    }

    // ── Paid mail: the screen takes the returned Response ───────────────────

    public static Response fetchUrlWithReferer(String url)
    {
        return fetch(siteRequest(url).header("Referer", AppConfig.baseUrl + "/mailbox.php").build());
    }

    public static Response sendPaidMail(String ch, int x, int y)
    {
        FormBody body = form("ch", ch, "x", String.valueOf(x), "y", String.valueOf(y)).build();
        return fetch(siteRequest(AppConfig.baseUrl + "/cgi-bin/paid_mail.cgi").post(body).build());
    }

    public static Response sendPaidMailRecaptcha(SurfResponse task, String token, String currentUrl, String url)
    {
        FormBody body = form("g-recaptcha-response", token, "page_id", task.getSurf().getPageId(),
                "current_url", currentUrl, "real_url", url).build();
        return fetch(siteRequest(AppConfig.baseUrl + "/cgi-bin/paid_mail.cgi").post(body).build());
    }

    // ── Cookies ──────────────────────────────────────────────────────────────

    /**
     * A cookie of the WebView's cookie store for url, or null.
     */
    public static String getCookieValue(String url, String name)
    {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null)
        {
            return null;
        }
        for (String cookie : cookies.split(";"))
        {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name))
            {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * A cookie that the in-app browser saved for domain ("file_cookies"), or null.
     */
    public static String findSavedCookie(String domain, String name)
    {
        String json = AppCore.getAppContext().getSharedPreferences("file_cookies", Context.MODE_PRIVATE)
                .getString(domain, "");
        List<Cookie> cookies = new Gson().fromJson(json, new TypeToken<List<Cookie>>() {}.getType());
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                if (cookie.name().equals(name))
                {
                    return cookie.value();
                }
            }
        }
        return null;
    }

    // ── URL rules of the surf tasks ──────────────────────────────────────────

    /**
     * Whether url matches pattern, ignoring the scheme, "www." and a trailing slash; "*" in the
     * pattern stands for any text. A null pattern matches nothing.
     */
    public static boolean urlMatches(String url, String pattern)
    {
        if (url == null || pattern == null || pattern.isEmpty())
        {
            return false;
        }
        String regex = "\\Q" + normalize(pattern).replace("*", "\\E.*\\Q") + "\\E";
        return normalize(url).matches(regex);
    }

    public static boolean containsUrl(List<String> urls, String pattern)
    {
        for (String url : urls)
        {
            if (urlMatches(url, pattern))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The check of a click's url_forbidden rule (patterns separated by commas), as the surf screens
     * read it: true when url is clear of every forbidden page, so that a page start there counts
     * as the click. A reload of a forbidden page, such as the task's own start page, does not.
     */
    public static boolean isForbidden(String url, String forbidden)
    {
        if (forbidden == null)
        {
            return false;
        }
        for (String pattern : forbidden.split(","))
        {
            if (urlMatches(url, pattern.trim()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether both name the same host, "www." aside; either may be a bare host.
     */
    public static boolean isSameHost(String url, String other)
    {
        String host = hostOf(url);
        return host != null && host.equals(hostOf(other));
    }

    private static String hostOf(String url)
    {
        if (url == null)
        {
            return null;
        }
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        return host == null ? null : host.toLowerCase().replaceFirst("^www\\.", "");
    }

    private static String normalize(String url)
    {
        return url.trim().toLowerCase().replaceFirst("^[a-z]+://", "").replaceFirst("^www\\.", "")
                .replaceFirst("/+$", "");
    }

    private ServerApi()
    {
    }
}
