package app.selrira.web.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;
import v2.app.selrira.activity.WebSurfEmailActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;
import v2.app.selrira.activity.WebSurfingActivity;
import app.selrira.utils.network.JsonDataProcessor;
import app.selrira.utils.network.ServerApi;

public class BrowserWebViewClient extends WebViewClient {
    private final static HashMap<String,String> formData = new HashMap<>();

    private boolean passThrough;
    private Activity activity;
    private static Handler messageHandler;
    private int pageState;
    private BrowserCallback callback;
    private WebView webView;
    private Map<String, String> headers = new HashMap<String, String>();
    private final HashMap<String, List<Cookie>> cookieCache = new HashMap<>();
    private OkHttpClient httpClient = null;
    private Gson gson = new Gson();

    @SuppressLint("HandlerLeak")
    public BrowserWebViewClient(Activity activity, WebView webView, BrowserCallback callback, boolean passThrough){
        this.activity=activity;
        this.callback=callback;
        this.passThrough=passThrough;
        this.headers.put("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
        this.headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");

        this.webView=webView;
        formData.clear();
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1 : {
                        String url=msg.getData().getString("url");
                        webView.stopLoading();
                        openUrl(url);
                        break;
                    }
                    case 2 : {
                        break;
                    }
                    case 10 : {
                        webView.stopLoading();
                        if (AppCore.getCallback()!=null) {
                            Message msgNew = new Message();
                            msgNew.copyFrom(msg);
                            AppCore.getCallback().getHandler().sendMessage(msgNew);
                        }
                        break;
                    }
                }
            }
        };
        List<Cookie> storedCookies = loadCookies(AppConfig.getHost());
        if (storedCookies != null) {
            for (Cookie c : storedCookies) {
                CookieManager.getInstance().setCookie(AppConfig.baseUrl,c.toString());
            }
        }
    }

    private WebResourceResponse handleRequest(String url, Headers.Builder headers) {
        String acc = "";
        if (url.contains("/surf.php")) {
            Intent intent = new Intent(activity, WebSurfingActivity.class);
            activity.startActivity(intent);
            activity.finish();
            return null;
        } else if (url.contains("/surf_social.php")) {
            Intent intent = new Intent(activity, WebSurfSocialActivity.class);
            activity.startActivity(intent);
            activity.finish();
            return null;
        }
        try {
            if (url.contains("/logout.php")||url.contains(AppConfig.loginPath)) {
                callback.onLogout();
                return null;
            }
            WebResourceResponse result = null;
            Log.e("REQUEST_START", ""+url);
            if (!url.contains("http")) return null;
            if (!url.contains("/login.php") &&
                    !url.contains("/ajax/action.php")&&
                    !url.contains("/ajax/ajax_helpdesk_upload.php") &&
                    !url.contains("/support.php") &&
                    !url.contains("/account_delete.php") &&
                    !url.contains("/account_data.php?payment_tab=1") &&
                    !url.contains("/account_data.php") &&
                    !url.contains("/novosti") &&
                    !url.contains("/wiki") &&
                    !url.contains("/partnerskaya-programma.php") &&
                    !url.contains("/agr.php") &&
                    !url.contains("/cgi-bin/money_out.cgi") &&
                    !url.contains("/main.php") &&
                    (!url.contains("cgi-bin/paid_mail.cgi") && !url.contains("paid_mail.php") ||
                            url.contains("open_url=1"))

                    ) {
                if (httpClient == null) {
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    clientBuilder.followRedirects(false);
                    clientBuilder.followSslRedirects(false);
                    clientBuilder.addInterceptor(chain -> {
                        String requestUrl = chain.request().url().toString();

                        Log.e("OkHttpClient",""+requestUrl);
                        Response originalResponse = chain.proceed(chain.request());
                        String header = originalResponse.header("content-type");
                        if (header!=null) {
                            Log.e("contentType", (header + "[" + chain.request().url() + "] " + originalResponse.header("Content-Type")));
                        } else {
                            Log.e("contentType", (originalResponse.header("Content-Type") + "[" + chain.request().url() + "]"));
                        }
                        return originalResponse;
                    });
                    clientBuilder.cookieJar(new CookieJar() {
                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            List<Cookie> cookies = loadCookies(httpUrl.host());
                            if (cookies == null) {
                                cookies = new ArrayList<>();
                            }
                            return cookies;
                        }

                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                            String text = httpUrl.url().toString();
                            cookieCache.put(httpUrl.host(), cookies);
                            List<Cookie> keptCookies = new ArrayList<>();
                            for (Cookie c : cookies) {
                                text += "\n[" + c.domain() + "] persistent: " + c.persistent() + ",expires: " + c.expiresAt() + ", name" + c.name();
                                // only persistent cookies and those of the site itself are stored
                                if (c.persistent() || c.domain().equals(AppConfig.getHost())) {
                                    keptCookies.add(c);
                                }
                            }
                            if (keptCookies.size() > 0) saveCookies(httpUrl.host(), keptCookies);
                            Log.e("SET_Cookies", text);
                            Log.e("SET_Cookie", "[" + httpUrl.host() + "]  " + cookies.size());
                        }
                    });
                    httpClient = clientBuilder.build();
                }
                String decodedUrl = URLDecoder.decode(url, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8.name() : "UTF-8");


                Uri uri = Uri.parse(decodedUrl).buildUpon().build();
                if (!uri.getHost().equals(AppConfig.getHost())) return null;
                FormBody.Builder formBuilder = null;
                // form data captured by the page script, keyed by form action (empty key matches any url)
                for (String key : formData.keySet()) {

                    if ((key.isEmpty() || decodedUrl.equals(key))) {
                        HashMap<String, String> fields = parseQuery(formData.get(key));
                        formBuilder = new FormBody.Builder();

                        for (String name : fields.keySet()) {
                            if (name.isEmpty()) continue;
                            formBuilder.add(name, fields.get(name));
                        }
                        if (fields.containsKey("login")) {
                            acc = fields.get("login");
                        }
                        if (acc.isEmpty() && fields.containsKey("email")) {
                            acc = fields.get("email");
                        }
                        break;
                    }
                }
                if (uri.getQuery() != null) {
                    HashMap<String, String> params = parseQuery(uri.getQuery());

                    if (params.containsKey("type") && params.containsKey("code")) {
                        switch (params.get("type")) {
                            case "vk":
                                acc = "socialvk";
                                break;
                            case "google":
                                acc = "socialgoogle";
                                break;
                            case "facebook":
                                acc = "socialfacebook";
                                break;
                            case "instagram":
                                acc = "socialinstagram";
                                break;
                            case "webmoney":
                                acc = "socialwebmoney";
                                break;
                            case "odnoklassniki":
                                acc = "socialodnoklassniki";
                                break;
                            case "mailru":
                                acc = "socialmailru";
                                break;
                            case "yandex":
                                acc = "socialyandex";
                                break;
                        }
                    }
                }
                Request request = null;

                if (headers != null && !acc.isEmpty() &&
                        (decodedUrl.contains("/login.php") ||
                                decodedUrl.contains("/cgi-bin/auth.cgi") ||
                                decodedUrl.contains("/reg.php") ||
                                decodedUrl.contains("/cgi-bin/register.cgi")||
                                decodedUrl.contains("/cgi-bin/reg.cgi")
                        )) {
                    if (formBuilder == null) formBuilder = new FormBody.Builder();
                    String authToken = ServerApi.createAuthToken(acc);
                    formBuilder.add("CryptedData", authToken);
                    formBuilder.add("surf_version",AppConfig.version);
                    FormBody formBody = formBuilder.build();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(decodedUrl.trim());
                    requestBuilder.headers(headers.build());
                    requestBuilder.post(formBody);
                    request = requestBuilder.build();
                }
                if (request == null) {
                    if (formBuilder != null && headers != null) {
                        FormBody formBody = formBuilder.build();

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(decodedUrl.trim());
                        requestBuilder.headers(headers.build());
                        requestBuilder.post(formBody);
                        request = requestBuilder.build();
                    } else if (headers != null) {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(decodedUrl.trim());
                        requestBuilder.headers(headers.build());
                        request = requestBuilder.build();
                    } else {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(decodedUrl.trim());
                        request = requestBuilder.build();
                    }
                }


                Response upstream = httpClient.newCall(request).execute();
                if (decodedUrl.contains("cgi-bin/paid_mail.cgi") || decodedUrl.contains("paid_mail.php")) {
                    if (decodedUrl.contains("open_url=1")) {

                    }
                }
                if (upstream != null) {
                    String encoding = null;
                    String mimeType = null;
                    String contentType = null;
                    contentType = upstream.header("content-type", null);

                    if (contentType != null) {
                        String[] parts = contentType.split(";");

                        if (parts.length > 0) {
                            mimeType = parts[0].trim();
                        }
                        if (parts.length > 1) {
                            encoding = parts[1].substring(parts[1].indexOf("=")+1).trim();
                        }
                    }
                    if (uri.getHost().equals(AppConfig.getHost())&&mimeType.toLowerCase().equals("text/json")) {

                        if (acc == null || acc.isEmpty()) acc = AppCore.getStorage().getValue("login");
                        else {
                            String sessionId=loadCookieValue(AppConfig.getHost(),"session");
                            AppCore.getStorage().setSessionCookie(sessionId);
                            AppCore.getStorage().setLogin(acc);
                        }
                        String body = upstream.body().string();
                        // payload is cut out of the JSON wrapper between its first '{' and '}'
                        int beginIndex=body.indexOf("{") + 8 + 1;
                        int endIndex = body.indexOf("}")-1;
                        String jsonBody = body.substring(beginIndex, endIndex);
                        String response = JsonDataProcessor.decryptBase64(jsonBody, acc);
                        String fromUrl = uri.toString();
                        Log.e("WebJSON", acc+", " +jsonBody+", "+response);
                        postJsonMessage(response, fromUrl);
                    }

                    if (upstream.isRedirect()) {
                        return null;
                    }
                    result = new WebResourceResponse(mimeType,
                            encoding,
                            upstream.body().byteStream());
                    Log.e("REQUEST_RAN", "mimeType: '"+mimeType+"'"+", "+"encoding: '"+encoding+"'"+" ["+decodedUrl.trim()+"]");
                }


            }
            return result;
        } catch (Exception e) {
            Log.e("REQUEST_ERROR", String.valueOf(e.getMessage()));
        }
        return null;
    }

    private synchronized String loadCookieValue(String domain,String cookieName) {
        List<Cookie> cookies = loadCookies(domain);
        String val = "";
        if (cookies!=null) {
            for (Cookie c:cookies) {
                if (c.name().equals(cookieName)) {
                    val = c.value(); break;
                }
            }
        }
        return val;
    }
    private boolean isAuthPage(String url) {
        return (url.contains("/login.php") ||
                url.contains("/cgi-bin/auth.cgi") ||
                url.contains("/reg.php") ||
                url.contains("/cgi-bin/register.cgi") ||
                url.contains("/cgi-bin/reg.cgi") ||
                url.contains("/account_data.php") ||
                url.contains("/cgi-bin/money_out.cgi") ||
                url.contains("/support.php") ||
                url.contains("/paid_mail.php") ||
                url.contains("/cgi-bin/paid_mail.cgi"));
    }
    private synchronized void saveCookies(String domain, List<Cookie> cookies) {
        SharedPreferences prefs = webView.getContext().getSharedPreferences("file_cookies",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(domain,gson.toJson(cookies));
        editor.commit();
    }
    private boolean handleUrl(WebView view, String url) {
        Log.e("overrideUrl", url);
        if (url.contains("cgi-bin/paid_mail.cgi") || url.contains("paid_mail.php")) {
            Intent intent = new Intent(activity, WebSurfEmailActivity.class);
            intent.putExtra("extra_url", url);
            activity.startActivity(intent);
            activity.finish();
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(intent);
        } else {
            if (callback!=null) {
                pageState=2;
                callback.onUrlOverride(url);
            }
            openUrl(url);
        }
        return true;
    }

    private synchronized List<Cookie> loadCookies(String domain) {
        List<Cookie> cookies = cookieCache.get(domain);
        if (cookies == null) {
            SharedPreferences prefs = webView.getContext().getSharedPreferences("file_cookies", Context.MODE_PRIVATE);
            String json = prefs.getString(domain, "");
            Log.e("GET_Cookie", "[" + domain + "] ");
            Type listType = new TypeToken<List<Cookie>>() {
            }.getType();
            cookies = gson.fromJson(json, listType);
        }

        return cookies;
    }

    public void openUrl(String url) {
        webView.loadUrl(url);
    }

    public void setListener(BrowserListener listener) {}

    private void notifyPageFinished(WebView view, String url) {
        if (pageState==1) {
            if (callback!=null) callback.onPageLoaded(url);
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        if (isAuthPage(url)) {
        }
        Log.e("onPageFinished", url);
        notifyPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.e("onPageStarted", url);
        if (isAuthPage(url)) {
        }
        pageState=1;
        if (callback!=null) {
            if (callback.onPageStart(url)) {
                super.onPageStarted(view, url, favicon);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (callback!=null) callback.onPageError(request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("onPageFinished", "["+errorCode+"] url: " + failingUrl+" MESSAGE: "+description);
        if (callback!=null) callback.onPageError(failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse  shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;
        if (passThrough) {
            response = super.shouldInterceptRequest(view, request);
        } else {
            Headers.Builder headers = new Headers.Builder();
            for (String name:
                    request.getRequestHeaders().keySet()) {
                headers.add(name, request.getRequestHeaders().get(name));
            }
            Log.e("shouldInterceptRequest", "[" + request.getMethod() + "] " +  request.getUrl() );
            response = handleRequest(request.getUrl().toString(),
                    (request.getRequestHeaders().size() == 0)?null:headers);
        }



        Log.v("shouldInterceptRequest", (response == null)?"null":response.getMimeType());

        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.contains(".js")||url.contains(".css")||url.contains(".jpg")||url.contains(".jpeg")||url.contains(".png")) {
            return super.shouldInterceptRequest(view, url);
        } else {
            WebResourceResponse response = null;
            if (passThrough) {
                response = super.shouldInterceptRequest(view, url);
            } else {
                Headers.Builder headers = new Headers.Builder();
                for (String name : this.headers.keySet()) {
                    headers.add(name, this.headers.get(name));
                }
                response = handleRequest(url, headers);
            }
            return response;
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    static class JavaScriptBridge {
        public JavaScriptBridge(BrowserWebViewClient client) {
        }


        @JavascriptInterface
        public void processFormData(String key,String action,String form,String dataFields)
        {

            Log.e("JavaScriptInterface", "["+key+"] action = '"+action+"', form = "+form);
            formData.put(key, dataFields);
        }
        @JavascriptInterface
        public void processFormData2(String action,String form,String dataFields)
        {

            Log.e("JavaScriptInterface", "action = '"+action+"', form = "+form);
            formData.put(action, dataFields);
        }
        @JavascriptInterface
        public void clearHtmlData()
        {
            Log.e("JavaScriptInterface", "clearHtmlData");
            formData.clear();
        }
        @JavascriptInterface
        public void processIpWebTag(String value,String type)
        {
            Log.e("JavaScriptInterface", "[processIpWebTag] value = '"+value+"', type = '"+type+"'");
            if (type.equals("redirect")) {
                if (!isWebUrl(value)) return;
                Message msg=new Message();
                msg.what=1;
                msg.getData().putString("url",value);
                messageHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void log(String message) {
            Log.e("JavaScriptInterface-log",message);
        }

        private static boolean isWebUrl(String value) {
            if (value == null) return false;
            String scheme = Uri.parse(value.trim()).getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        }
    }

    protected void postJsonMessage(String json, String fromUrl) {
        if (messageHandler != null) {
            Message msg = new Message();
            msg.what = 10;
            msg.getData().putString("json", json);
            msg.getData().putString("from_url", fromUrl);
            messageHandler.sendMessage(msg);
        }
    }

    private HashMap<String, String> parseQuery(String query) {
        String[] pairs = query.split("&");
        HashMap<String, String> params = new HashMap<>();
        for (String pair : pairs) {
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            params.put(key.trim(), value.trim());
        }
        return params;
    }

    public static interface BrowserCallback {
        boolean onPageStart(String url);
        boolean onUrlOverride(String url);
        void onLogout();
        void onPageError(String url);
        void onPageLoaded(String url);

    }

    public static interface BrowserListener {

    }
}
